package dranozo.sdk.utilities;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/*
* <device ID.class>
* <br>@note  Creates a string to uniquely identify the user's device
*/

public class DeviceID {

    private static final Log log = new Log("DeviceID");

    /**
     * Method make
     *
     * @return <string>
     * @remarks Creates a new DeviceID
     */
    public static String make() {
        byte[] _uuid_bytes;
        UUID _uuid;

        _uuid = UUID.randomUUID();
        _uuid_bytes = getBytes(_uuid);

        try {
            String _info = "";
            _info += Build.BOARD;
            _info += Build.BRAND;
            _info += Build.CPU_ABI;
            _info += Build.DEVICE;
            _info += Build.MANUFACTURER;
            _info += Build.MODEL;
            _info += Build.PRODUCT;

            byte[] _bytes = _info.getBytes("utf-8");

            MessageDigest _md = MessageDigest.getInstance("SHA-1");
            _md.update(_bytes, 0, _bytes.length);
            _bytes = _md.digest();

            byte[] _modify_bytes = new byte[5];

            for (int i = 0; i != _bytes.length; i++) {
                _modify_bytes[i % _modify_bytes.length] ^= _bytes[i % _bytes.length];
            }

            for (int i = 0; i != _modify_bytes.length; i++) {
                _uuid_bytes[i + 2] = _modify_bytes[i];
            }
        } catch (UnsupportedEncodingException ex) {
            log.error("unsupported encoding", ex);
        } catch (NoSuchAlgorithmException ex) {
            log.error("no such algorithm", ex);
        }

        _uuid = getUUID(_uuid_bytes);

        return _uuid.toString();
    }

    /**
     * Method isValid
     *
     * @param _deviceID <string - The device id to validate>
     * @return <boolean> TRUE if the device id is valid
     * @remarks Checks the validity of a device ID
     */
    public static boolean isValid(String _deviceID) {
        UUID _uuid;
        byte[] _new_bytes;
        byte[] _old_bytes;

        if (!_deviceID.equals("")) {
            try {
                _uuid = UUID.fromString(_deviceID);
                _old_bytes = getBytes(_uuid);

                _uuid = UUID.fromString(make());
                _new_bytes = getBytes(_uuid);

                for (int i = 3; i != 7; i++) {
                    if (_old_bytes[i] != _new_bytes[i]) return false;
                }

                return true;
            }
            catch(RuntimeException ex)
            {
                log.error("isvalid", ex);
            }
        }

        return false;
    }

    /**
     * Method getBytes
     *
     * @param _uuid <UUID> the uuid
     * @return <byte[]> bytes of the uuid
     * @remarks Returns the bytes of a uuid for making a device id
     */
    public static byte[] getBytes(UUID _uuid) {

        ByteBuffer _bytebuffer;
        byte[] _array;

        _array = new byte[16];
        _bytebuffer = ByteBuffer.wrap(_array);
        _bytebuffer.putLong(_uuid.getMostSignificantBits());
        _bytebuffer.putLong(_uuid.getLeastSignificantBits());

        return _bytebuffer.array();
    }

    public static UUID getUUID(byte[] _bytes) {
        ByteBuffer _bytebuffer;

        _bytebuffer = ByteBuffer.wrap(_bytes);
        return new UUID(_bytebuffer.getLong(), _bytebuffer.getLong());
    }

    public static void test() {
        for (int i = 0; i != 100; i++) {
            String _made = make();
            String _freak = UUID.randomUUID().toString();

            log.info("DEVICEID made: " + _made);

            if (isValid(_made) == false) {
                log.error("DEVICEID should be valid: " + _made);
            }

            if (isValid(_freak) == true) {
                log.error("DEVICEID should not be valid: " + _freak);
            }
        }
    }

}
