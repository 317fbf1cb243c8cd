package com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Builds a deterministic UUID from a namespace UUID and a name. The same pair always yields the
 * same UUID.
 */
public class NameSpaceUuid {
    /**
     * The byte-value length of a UUID.
     */
    private static final int UUID_BYTE_LENGTH = 16;

    /**
     * The length of the hexidecimal string representation of a UUID.
     */
    private static final int UUID_UNFORMATTED_LENGTH = 32;

    /**
     * The length of the hex string representation of a UUID, including the dashes.
     */
    private static final int UUID_FORMATTED_LENGTH = 36;

    /**
     * First dash location in a UUID.
     */
    private static final int FORMAT_POSITION1 = 8;

    /**
     * Second dash location in a UUID.
     */
    private static final int FORMAT_POSITION2 = 13;

    /**
     * Third dash location in a UUID.
     */
    private static final int FORMAT_POSITION3 = 18;

    /**
     * Fourth dash location in a UUID.
     */
    private static final int FORMAT_POSITION4 = 23;

    /**
     * Location of the version nibble for version 3.
     */
    private static final short TIME_HI_AND_VERSION_BYTE_6 = 6;

    /**
     * Location of the variant nibble.
     */
    private static final short CLOCK_SEQ_HI_AND_RESERVED_BYTE_8 = 8;

    /**
     * The version number for a version 3 UUID.
     */
    private static final int VERSION_THREE = 3;

    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};


    /**
     * Creates a (version 3) [Type-3] name-based UUID.
     *
     * @param name       The name to create into a (version 3) [Type-3] UUID.
     * @param namespace  The namespace the name will reside.
     * @return           A (version 3) [Type-3] name-based UUID.
     */
    public static UUID nameUuidFromString(String name, UUID namespace) {
        // getBytes uses the platform default charset, so a non-ASCII name can give different UUIDs
        // on different platforms.
        byte nameBytes[] = name.getBytes();
        byte nsBytes[] = getRawBytes(namespace);
        // Hash input is the 16 namespace bytes followed by the name bytes. An empty name hashes
        // just the namespace.
        byte[] namespaceWithName = new byte[UUID_BYTE_LENGTH + nameBytes.length];
        System.arraycopy(nsBytes, 0, namespaceWithName, 0, UUID_BYTE_LENGTH);
        System.arraycopy(nameBytes, 0, namespaceWithName, UUID_BYTE_LENGTH,
                nameBytes.length);
        byte[] digestBytes = null;
        // DigestUtils.sha yields a 20-byte SHA-1 digest; only the first 16 bytes are kept.
        digestBytes = DigestUtils.sha(namespaceWithName);

        byte[] uuidBytes = new byte[UUID_BYTE_LENGTH];
        System.arraycopy(digestBytes, 0, uuidBytes, 0, UUID_BYTE_LENGTH);
        // Replaces the high nibble of byte 6 with the version, e.g. 0xA7 becomes 0x07 and then
        // 0x37.
        uuidBytes[TIME_HI_AND_VERSION_BYTE_6] &= 0x0F;
        uuidBytes[TIME_HI_AND_VERSION_BYTE_6] |= (VERSION_THREE << 4);
        // Forces the two top bits of byte 8 to 10, e.g. 0xFF becomes 0x3F and then 0xBF.
        uuidBytes[CLOCK_SEQ_HI_AND_RESERVED_BYTE_8] &= 0x3F;
        uuidBytes[CLOCK_SEQ_HI_AND_RESERVED_BYTE_8] |= 0x80;
        StringBuilder builder = new StringBuilder(new String(encodeHex(uuidBytes)));

        // Create the format according to the hex encoded output that is returned
        while (builder.length() != UUID_UNFORMATTED_LENGTH) {

            builder.insert(0, "0");
        }
        // Correct capacity the result to the length of an excepted UUID string.
        builder.ensureCapacity(UUID_FORMATTED_LENGTH);

        // Insert the UUID string format dashes.
        builder.insert(FORMAT_POSITION1, '-');
        // Each position counts the dashes already inserted, giving groups of 8-4-4-4-12 hex
        // digits.
        builder.insert(FORMAT_POSITION2, '-');
        builder.insert(FORMAT_POSITION3, '-');
        builder.insert(FORMAT_POSITION4, '-');

        // Create the UUID object from the formatted string.
        return UUID.fromString(builder.toString());
    }

    /**
     * Converts a UUID into its raw byte equivalent.
     *
     * @param uuid  The UUID to convert.
     * @return      A byte array representation of UUID.
     */
    private static byte[] getRawBytes(UUID uuid) {
        byte bytes[] = null;
        // Dropping the dashes leaves 32 hex digits, which decode to 16 bytes, most significant
        // first.
        String uuidString = uuid.toString().toLowerCase();
        StringTokenizer tokenizer = new StringTokenizer(uuidString, "-");
        StringBuilder builder = new StringBuilder(UUID_UNFORMATTED_LENGTH);
        while (tokenizer.hasMoreTokens()) {
            builder.append(tokenizer.nextToken());
        }
        bytes = decodeHex(builder.toString().toCharArray());
        return bytes;
    }

    /**
     * Converts an array of characters representing hexidecimal values into an
     * array of bytes of those same values. The returned array will be half the
     * length of the passed array, as it takes two characters to represent any
     * given byte. An exception is thrown if the passed char array has an odd
     * number of elements.
     *
     * @param data  An array of characters containing hexidecimal digits.
     * @return      A byte array containing binary data decoded from the supplied
     *              char array.
     * @throws DravivoRuntimeException
     *             Thrown if an odd number or illegal of characters is supplied.
     */
    private static byte[] decodeHex(char[] data) {
        int len = data.length;

        // Each byte needs two characters, so an odd length cannot be decoded.
        if ((len & 0x01) != 0) {
            throw new DravivoRuntimeException("Odd number of characters.");
        }

        byte[] out = new byte[len >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            // First character is the high nibble and second the low one, e.g. "3f" gives 0x3F.
            int f = toDigit(data[j], j) << 4;
            j++;
            f = f | toDigit(data[j], j);
            j++;
            out[i] = (byte) (f & 0xFF);
        }

        return out;
    }

    /**
     * Converts a hexadecimal character to an integer.
     *
     * @param ch     A character to convert to an integer digit
     * @param index  The index of the character in the source
     * @return       An integer
     * @throws DravivoRuntimeException  Thrown if ch is an illegal hex character
     */
    private static int toDigit(char ch, int index) {
        // Character.digit accepts both upper and lower case and returns -1 for anything that is
        // not hex.
        int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new DravivoRuntimeException("Illegal hexadecimal character " + ch
                    + " at index " + index);
        }
        return digit;
    }

    /**
     * Converts a byte array into an array of characters that represent the
     * hexidecimal values of each byte in order. The returned array will be
     * double the length of the passed array, as it takes two characters to
     * represent any given byte.
     *
     * @param data  A byte[] to convert to Hex characters.
     * @return      A char[] containing hexadecimal characters.
     */
    private static char[] encodeHex(byte[] data) {

        int l = data.length;

        char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {

            // Masking with 0xF0 before the unsigned shift keeps the index in 0..15 for negative
            // bytes, e.g. 0xBF gives 'b' then 'f'.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return out;
    }
}
