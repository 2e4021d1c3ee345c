/*
 * Generates SM2 key pairs on the sm2p256v1 curve through the "BC" security provider and builds
 * PEM-encoded PKCS#10 certificate requests signed with SM3withSM2. genSMKeyPair wraps
 * generateSm2KeyPair and returns Base64 text of the encoded keys. generateSm2Csr first passes the
 * subject DN through parseCsrDn, which admits only a fixed set of attribute types and rebuilds the
 * subject through CSR, then signs with the given pair's private key. All methods are static and
 * share only the logger; if "BC" is not registered with the JCA, key generation yields null.
 */
package com.alipay.keytool.core;

import com.alipay.keytool.constant.CSR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * SM2生成工具
 *
 */
public class SM2Tool {
    /**
     * Used for warnings only; every failure path logs before returning null or throwing.
     */
    public static final Logger logger = Logger.getLogger(SM2Tool.class.getName());

    /**
     * 生成国密秘钥
     *
     * @return 国密秘钥, 0位为私钥private，1位为公钥public，失败时返回null
     */
    public static String[] genSMKeyPair() {
        KeyPair keyPair = generateSm2KeyPair();
        // Null-guarded so that a failed generation reaches the single warning-and-null exit below
        // instead of throwing.
        PrivateKey privateKey = null == keyPair ? null : keyPair.getPrivate();
        PublicKey publicKey = null == keyPair ? null : keyPair.getPublic();
        if (null == keyPair || null == privateKey || null == publicKey) {
            logger.warning("生成秘钥异常");
            return null;
        }
        // Index 0 holds the private key's standard encoding and index 1 the public key's, each as
        // single-line Base64.
        return new String[]{
                Base64.encodeBase64String(privateKey.getEncoded()),
                Base64.encodeBase64String(publicKey.getEncoded())
        };
    }


    /**
     * 生成sm2证书签名
     *
     * @param keyPair 待签名的国密秘钥
     * @param csrDn   请求证书的主题DN(如"CN=...")
     * @return sm2证书签名
     * @throws IllegalArgumentException 主题DN无法解析或含不支持的类型
     * @throws IllegalStateException    无法为该秘钥生成SM3withSM2签名
     */
    public static byte[] generateSm2Csr(KeyPair keyPair, String csrDn) {
        // The caller's DN is replaced by the rebuilt subject, so the request carries only
        // attributes parseCsrDn recognised; for example "CN=a,DC=x" is rejected here because DC is
        // not accepted.
        csrDn = parseCsrDn(csrDn);
        if (null == csrDn) {
            throw new IllegalArgumentException("不支持的证书主题DN");
        }
        // These casts require both keys to be EC keys, as generateSm2KeyPair produces; other key
        // types fail with ClassCastException.
        ECPublicKey pubkey = (ECPublicKey) keyPair.getPublic();
        ECPrivateKey prvkey = (ECPrivateKey) keyPair.getPrivate();
        PKCS10CertificationRequestBuilder certBuilder = new JcaPKCS10CertificationRequestBuilder(new X500Principal(csrDn), pubkey);

        // The signature algorithm name must match the curve of the key; a build failure is wrapped
        // as IllegalStateException.
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SM3withSM2");
        ContentSigner signer = null;
        try {
            signer = csBuilder.build(prvkey);
        } catch (OperatorCreationException e) {
            logger.warning("生成秘钥异常");
            throw new IllegalStateException("生成证书签名异常", e);
        }
        // The request embeds the public key and subject and is signed over that content by the
        // private key.
        PKCS10CertificationRequest request = certBuilder.build(signer);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PEMWriter emits the request as Base64 between PEM header and footer lines; the writer
        // uses the platform default charset.
        PEMWriter pemWriter = new PEMWriter(new OutputStreamWriter(baos));
        try {
            pemWriter.writeObject(request);
            pemWriter.flush();
            pemWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returns the bytes written to the buffer as PEM text, not DER.
        return baos.toByteArray();
    }

    /**
     * 生国产sm2国密秘钥
     *
     * @return sm2秘钥对，失败时返回null
     */
    public static KeyPair generateSm2KeyPair() {
        KeyPair keyPair;
        ECGenParameterSpec sm2Spec = new ECGenParameterSpec("sm2p256v1");
        try {
            // NoSuchProviderException is raised here when "BC" is not registered, and the method
            // then returns null.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");
            kpg.initialize(sm2Spec);
            // This second initialize supersedes the first, so generation uses the curve spec with
            // a fresh SecureRandom.
            kpg.initialize(sm2Spec, new SecureRandom());
            keyPair = kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            logger.warning("不支持的算法类型" + e.getMessage());
            return null;
        } catch (NoSuchProviderException e) {
            logger.warning("不支持的算法类型" + e.getMessage());
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            logger.warning("不支持的算法类型" + e.getMessage());
            return null;
        }

        return keyPair;
    }

    private static String parseCsrDn(String certDn) {
        CSR csr = new CSR();
        LdapName ldapName;
        try {
            ldapName = new LdapName(certDn);
        } catch (InvalidNameException e) {
            return null;
        }
        // Each RDN's type is matched case-insensitively; recognised values are copied into the CSR
        // object, and EMAIL, E and emailAddress all feed the same email field.
        for (Rdn rdn : ldapName.getRdns()) {
            if (rdn.getType().equalsIgnoreCase("CN")) {
                csr.setCommonName(rdn.getValue().toString());
            } else if (rdn.getType().equalsIgnoreCase("L")) {
                csr.setLocalityName(rdn.getValue().toString());
            } else if (rdn.getType().equalsIgnoreCase("ST")) {
                csr.setProvinceName(rdn.getValue().toString());
            } else if (rdn.getType().equalsIgnoreCase("O")) {
                csr.setOrganizationName(rdn.getValue().toString());
            } else if (rdn.getType().equalsIgnoreCase("OU")) {
                csr.setOrganizationalUnitName(rdn.getValue().toString());
            } else if (rdn.getType().equalsIgnoreCase("C")) {
                csr.setCountryName(rdn.getValue().toString());
            } else if (rdn.getType().equalsIgnoreCase("EMAIL")) {
                csr.setEmailAddress(rdn.getValue().toString());
            } else if (rdn.getType().equalsIgnoreCase("E")) {
                csr.setEmailAddress(rdn.getValue().toString());
            } else if (rdn.getType().equalsIgnoreCase("emailAddress")) {
                csr.setEmailAddress(rdn.getValue().toString());
            } else {
                // One unrecognised attribute type rejects the whole DN, which the caller turns
                // into IllegalArgumentException.
                return null;
            }
        }
        // The subject string handed to X500Principal comes from the CSR object rather than the
        // input text.
        return csr.getSubject();
    }
}
