/*
 * Tests SM2Tool's key and certificate request generation against the BC provider. Generated keys
 * are decoded back with KeyFactory and checked by a sign-and-verify round trip. Generated PEM
 * requests are parsed with PEMParser and checked for signature, algorithm and subject. The
 * provider is registered once before all tests; one test removes it and restores it in a finally
 * block so later tests still find it.
 */
package com.alipay.keytool.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

public class SM2ToolTest {
    /**
     * Expected curve parameter identifier of generated public keys, compared with the string that
     * curveOf returns.
     */
    private static final String SM2P256V1 = "1.2.156.10197.1.301";

    @BeforeClass
    public static void registerProvider() {
        // Required because the tests request the "BC" provider by name in KeyFactory, Signature
        // and the verifier builder.
        Security.addProvider(new BouncyCastleProvider());
    }

    @Test
    public void genSMKeyPairGivesBase64PrivateThenPublicOfOnePair() throws Exception {
        String[] pair = SM2Tool.genSMKeyPair();
        KeyFactory factory = KeyFactory.getInstance("EC", "BC");
        // Element 0 must decode as a PKCS#8 private key and element 1 as an X.509 public key, each
        // from Base64.
        PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pair[0])));
        PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pair[1])));
        Signature signature = Signature.getInstance("SM3withSM2", "BC");
        signature.initSign(privateKey);
        signature.update(new byte[]{1, 2, 3});
        byte[] signed = signature.sign();
        signature.initVerify(publicKey);
        signature.update(new byte[]{1, 2, 3});
        // A signature made with the private key passing verification with the public key shows
        // both come from one pair.
        assertTrue(signature.verify(signed));
        assertEquals(SM2P256V1, curveOf(publicKey));
    }

    @Test
    public void generateSm2KeyPairNeedsProviderBC() {
        assertEquals(SM2P256V1, curveOf(SM2Tool.generateSm2KeyPair().getPublic()));
        // Providers are JVM-wide state shared by all tests, which is why the re-add sits in
        // finally.
        Security.removeProvider("BC");
        try {
            // Without the provider the method is expected to return null, not throw.
            assertNull(SM2Tool.generateSm2KeyPair());
        } finally {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    @Test
    public void generateSm2CsrGivesSignedPemRequest() throws Exception {
        KeyPair keyPair = SM2Tool.generateSm2KeyPair();
        byte[] pem = SM2Tool.generateSm2Csr(keyPair, "CN=Alice,OU=Dev,O=Acme,L=Hangzhou,ST=ZJ,C=CN");
        assertTrue(new String(pem, StandardCharsets.UTF_8).startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        PKCS10CertificationRequest request = read(pem);
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC")
                .build(keyPair.getPublic())));
        assertEquals("1.2.156.10197.1.501", request.getSignatureAlgorithm().getAlgorithm().getId());
        // The expected string holds the same attributes as the input DN but in reverse order.
        assertEquals("C=CN,ST=ZJ,L=Hangzhou,O=Acme,OU=Dev,CN=Alice", request.getSubject().toString());
    }

    @Test
    public void generateSm2CsrRebuildsOnlyKnownDnTypes() throws Exception {
        KeyPair keyPair = SM2Tool.generateSm2KeyPair();
        // Lowercase type names must be accepted.
        assertEquals("Bob", value(subjectOf(keyPair, "cn=Bob,c=CN"), BCStyle.CN));
        for (String type : new String[]{"E", "EMAIL", "emailAddress"}) {
            // All three spellings must end up as the same attribute type, the one given here.
            assertEquals("bob@example.com", value(subjectOf(keyPair, "CN=Bob," + type + "=bob@example.com"),
                    new ASN1ObjectIdentifier("1.2.840.113549.1.9.1")));
        }
        // The escaped comma must stay inside one O value rather than starting a new attribute.
        assertEquals("Acme, Inc.", value(subjectOf(keyPair, "O=Acme\\, Inc."), BCStyle.O));
        // An unrecognised type and a part with no '=' must both throw IllegalArgumentException;
        // fail(dn) names the input that got through.
        for (String dn : new String[]{"CN=Bob,DC=example", "CN"}) {
            try {
                SM2Tool.generateSm2Csr(keyPair, dn);
                fail(dn);
            } catch (IllegalArgumentException expected) {
                // parseCsrDn returns null
            }
        }
    }

    private static String curveOf(PublicKey publicKey) {
        // For a named curve, the key's algorithm parameters are the curve identifier.
        return SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getAlgorithm().getParameters().toString();
    }

    private static X500Name subjectOf(KeyPair keyPair, String dn) throws Exception {
        return read(SM2Tool.generateSm2Csr(keyPair, dn)).getSubject();
    }

    /**
     * Reads the first PEM object and casts it, so the bytes must hold a certificate request.
     */
    private static PKCS10CertificationRequest read(byte[] pem) throws Exception {
        return (PKCS10CertificationRequest) new PEMParser(new StringReader(new String(pem, StandardCharsets.UTF_8)))
                .readObject();
    }

    private static String value(X500Name name, ASN1ObjectIdentifier type) {
        // Takes the first attribute of the first RDN of the given type, and throws if the type is
        // absent.
        return name.getRDNs(type)[0].getFirst().getValue().toString();
    }
}
