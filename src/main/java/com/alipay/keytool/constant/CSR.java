/*
 * Collects certificate request subject fields through setters and joins the ones that were set
 * into one distinguished name string in getSubject, passing each field through append.
 */
package com.alipay.keytool.constant;

import javax.naming.ldap.Rdn;

/**
 * 证书请求主题DN的各字段
 *
 */
public class CSR {
    /**
     * Each field stays null until its setter is called, and getSubject leaves out null fields.
     */
    private String commonName;
    private String organizationalUnitName;
    private String organizationName;
    private String localityName;
    private String provinceName;
    private String countryName;
    private String emailAddress;

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setOrganizationalUnitName(String organizationalUnitName) {
        this.organizationalUnitName = organizationalUnitName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public void setLocalityName(String localityName) {
        this.localityName = localityName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * 主题DN, 如"CN=...,O=...,C=..."
     *
     * @return the fields that were set, in the order CN, OU, O, L, ST, C, EMAILADDRESS, each value
     * escaped; an empty string when none was set
     */
    public String getSubject() {
        // For example, with only commonName "Bob" and countryName "CN" set, the result is
        // "CN=Bob,C=CN".
        StringBuilder subject = new StringBuilder();
        append(subject, "CN", commonName);
        append(subject, "OU", organizationalUnitName);
        append(subject, "O", organizationName);
        append(subject, "L", localityName);
        append(subject, "ST", provinceName);
        append(subject, "C", countryName);
        append(subject, "EMAILADDRESS", emailAddress);
        return subject.toString();
    }

    private static void append(StringBuilder subject, String type, String value) {
        // Only null is treated as unset.
        if (value == null) {
            return;
        }
        // A comma goes only before the second and later entries, so the result never starts or
        // ends with one.
        if (subject.length() > 0) {
            subject.append(',');
        }
        // Rdn.escapeValue escapes DN special characters, so "Acme, Inc." is written as "Acme\,
        // Inc." and stays a single field instead of splitting at its comma.
        subject.append(type).append('=').append(Rdn.escapeValue(value));
    }
}
