package com.renretra.core;

/**
 * How the policy data kept on the device is encrypted.
 */
public enum EncryptorType {
    NONE,
    AES
}
