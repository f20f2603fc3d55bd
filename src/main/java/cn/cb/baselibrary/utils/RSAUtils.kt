/*
 * Encrypts a string with RSA using PKCS#1 v1.5 padding and returns the ciphertext as Base64.
 * encrypt uses the built-in public key. publicKeyEncrypt takes any Base64 X.509 public key, and
 * privateKeyEncrypt takes a Base64 PKCS#8 private key. Each call builds a new key and Cipher, so
 * nothing is shared between calls.
 */
package cn.cb.baselibrary.utils

import android.util.Base64

import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

object RSAUtils {

    /**
     * 公钥
     */
    private const val DEFAULT_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDGIkNT+SqTByhq//OvKOgLUDJRF3tc/l6GlPkPw2qjUk5uP2NESSvXkKwYYOhux8/u6NaAy5Aks4IabVB/2S/XPdz+g5qJFsBYVXhvvCEprc4ppftIiLKXDbO+w+sPX8XxYNbcrN5H8a+K2ZnXo4cPk6/NQ/nWwpEUwC+o35mElQIDAQAB"

    /**
     * RSA加密
     * @param content：加密文本
     */
    fun encrypt(content:String): String {
        return publicKeyEncrypt(content, DEFAULT_PUBLIC_KEY)
    }

    /**
     * 用公钥加密
     * @param content:加密文本
     * @param encryptKey：key
     * @return Base64字符串
     */
    fun publicKeyEncrypt(content:String, encryptKey:String): String {
        // Both the key and the returned ciphertext use Base64.DEFAULT, whose output contains line
        // breaks.
        val keyBytes = Base64.decode(encryptKey.toByteArray(), Base64.DEFAULT)
        val x509 = X509EncodedKeySpec(keyBytes) // 密钥材料转换
        val keyFactory = KeyFactory.getInstance("RSA") // 实例化密钥工厂
        val key = keyFactory.generatePublic(x509) // 产生公钥
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding") // 数据加密
        cipher.init(Cipher.ENCRYPT_MODE, key) // 公钥加密
        // Encrypts in one doFinal block, so the UTF-8 bytes of content must fit within the key's
        // modulus size minus 11 padding bytes, or doFinal throws.
        val result = cipher.doFinal(content.toByteArray())
        return Base64.encodeToString(result, Base64.DEFAULT)
    }

    /**
     * 用私钥加密
     * @param content:加密文本
     * @param encryptKey：key
     * @return Base64字符串
     */
    fun privateKeyEncrypt(content:String, encryptKey: String): String {
        // Same steps as publicKeyEncrypt, except the key is parsed as a PKCS#8 private key.
        val keyBytes = Base64.decode(encryptKey.toByteArray(), Base64.DEFAULT)
        val pkcs8EncodedKeySpec = PKCS8EncodedKeySpec(keyBytes)
        val priKey = KeyFactory.getInstance("RSA").generatePrivate(pkcs8EncodedKeySpec) // 私钥工厂
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding") // 数据加密
        cipher.init(Cipher.ENCRYPT_MODE, priKey) // 私钥加密
        return Base64.encodeToString(cipher.doFinal(content.toByteArray()), Base64.DEFAULT)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val str = "12345"
        val result = encrypt(str)
        println(result)
    }
}
