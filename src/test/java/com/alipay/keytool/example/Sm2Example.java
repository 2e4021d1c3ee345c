/*
 * Registers BC, prints Base64 keys from one pair, then signs the request with a second, separately
 * generated pair.
 */
package com.alipay.keytool.example;

import com.alipay.keytool.core.SM2Tool;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 示例: 打印一对Base64国密秘钥, 再为参数中的主题DN生成PEM证书请求
 *
 */
public class Sm2Example {
    public static void main(String[] args) {
        Security.addProvider(new BouncyCastleProvider());
        String[] keys = SM2Tool.genSMKeyPair();
        System.out.println("private: " + keys[0]);
        System.out.println("public: " + keys[1]);
        KeyPair pair = SM2Tool.generateSm2KeyPair();
        // args[0] is required.
        System.out.print(new String(SM2Tool.generateSm2Csr(pair, args[0]), StandardCharsets.UTF_8));
    }
}
