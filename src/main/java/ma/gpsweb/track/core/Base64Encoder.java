/*
 * Builds the Basic authentication token by Base64-encoding "email:password", which NetworkClient
 * sends in its Authorization header. Input is read three bytes at a time into four symbols, and a
 * final group of one or two bytes is padded with =.
 */
package ma.gpsweb.track.core;

public class Base64Encoder {
    /**
     * Index into this table is a 6-bit value from 0 to 63, giving the standard Base64 symbols.
     */
    private static byte[] BASE64_ALPHABET = {
            0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a,	// ABCDEFGHIJ
            0x4b, 0x4c, 0x4d, 0x4e, 0x4f, 0x50, 0x51, 0x52, 0x53, 0x54,	// KLMNOPQRST
            0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x61, 0x62, 0x63, 0x64,	// UVWXYZabcd
            0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x6b, 0x6c, 0x6d, 0x6e,	// efghijklmn
            0x6f, 0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78,	// opqrstuvwx
            0x79, 0x7a, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,	// yz01234567
            0x38, 0x39, 0x2b, 0x2f							// 89+/
    };

    public static String encodeCredentials(String email, String password) {
        int nSrcLength, nDstLength, i;
        byte[] src, dst ;

        // getBytes() uses the platform default charset, so non-ASCII credentials are encoded
        // according to that charset.
        src = (email + ":" + password).getBytes();
        nSrcLength = src.length ;
        // Four symbols per started three-byte group. For "ab:c" (4 bytes), (4+2)/3*4 = 8: one full
        // group plus one padded group.
        nDstLength = (nSrcLength + 2) / 3 * 4 ;
        dst = new byte[nDstLength];
        int bits, m ;

        for(i=0, m=0; i<src.length; i += 3) {
            if ((nSrcLength-i) > 2) {
                // Packs three bytes into 24 bits; each mask then takes one 6-bit index, highest
                // bits first.
                bits = (src[i] & 0xff) << 16 | (src[i+1] & 0xff) << 8 | (src[i+2] & 0xff) ;
                dst[m++] = BASE64_ALPHABET[(bits & 0xfc0000) >> 18] ;

                dst[m++] = BASE64_ALPHABET[(bits & 0x03f000) >> 12] ;
                dst[m++] = BASE64_ALPHABET[(bits & 0x000fc0) >> 6] ;

                dst[m++] = BASE64_ALPHABET[bits & 0x3f] ;
            } else if ((nSrcLength - i) == 2) {
                bits = (src[i] & 0xff) << 16 | (src[i+1] & 0xff) << 8 ;
                dst[m++] = BASE64_ALPHABET[(bits & 0xfc0000) >> 18] ;
                dst[m++] = BASE64_ALPHABET[(bits & 0x03f000) >> 12] ;
                dst[m++] = BASE64_ALPHABET[(bits & 0x000fc0) >> 6] ;
                dst[m++] = '=' ;
            } else { // if(nSrcLength-i) == 1
                bits = (src[i] & 0xff) << 16 ;
                dst[m++] = BASE64_ALPHABET[(bits & 0xfc0000) >> 18] ;

                dst[m++] = BASE64_ALPHABET[(bits & 0x03f000) >> 12] ;
                dst[m++] = '=' ;

                dst[m++] = '=' ;
            }
        }

        return (new String(dst));
    }
}
