/*
 * Selects Base64 or hex text for EncodingUtil's byte encoding and decoding.
 */
package com.torrotix.vfs.common;

public enum Encoding {
    Base64,
    Hex;
}
