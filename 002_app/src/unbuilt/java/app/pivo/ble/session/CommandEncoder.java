/*
 * Builds the byte frames sent to the device for rotation and authentication, and maps between
 * periods in seconds and the one-byte speed codes the firmware reports. Every speed frame is a
 * clone of template. Once buildAuthMessage replaces template with a 14-byte frame, later speed
 * frames start from that frame instead of the 6-byte default. The version field chooses the path:
 * buildCommand sends version 0 to buildSpeedCommandV0, which puts a code from speedToCode into
 * byte 3. Other versions go to buildSpeedCommand, which puts a halved level through toHexByte.
 * getSpeedRange and getSupportedSpeeds list the values each version accepts.
 */
package app.pivo.ble.session;

import app.pivo.android.prosdk.PivoAuthentication;
import app.pivo.android.prosdk.util.Direction;
import app.pivo.android.prosdk.util.PivoType;
import app.pivo.android.prosdk.util.Version;

import java.security.SecureRandom;

/**
 * 将给定的速度信息转换为特定的控制帧，并尝试解析已收到的反馈
 */
public class CommandEncoder {

    /**
     * Seventeen levels, each holding its period in seconds, in the same order as speed codes 0x11
     * through 0x21.
     */
    public enum SpeedLevel {
        SPEED_1(10),
        SPEED_2(20),
        SPEED_3(30),
        SPEED_4(50),
        SPEED_5(60),
        SPEED_6(120),
        SPEED_7(300),
        SPEED_8(600),
        SPEED_9(1200),
        SPEED_10(1800),
        SPEED_11(3600),
        SPEED_12(7200),
        SPEED_13(10800),
        SPEED_14(21600),
        SPEED_15(43200),
        SPEED_16(64800),
        SPEED_17(86400);

        public int seconds;

        SpeedLevel(int seconds) {
            this.seconds = seconds;
        }

        /**
         * 根据固件反馈的原始速度代码获取速度等级
         *
         * @param code 速度代码
         * @return 对应的速度等级
         */
        public static SpeedLevel fromCode(byte code) {
            // Any code outside 0x11..0x21 falls back to SPEED_1 instead of failing, so an unknown
            // code reads as 10 seconds.
            switch (code) {
                case 0x11:
                    return SPEED_1;
                case 0x12:
                    return SPEED_2;
                case 0x13:
                    return SPEED_3;
                case 0x14:
                    return SPEED_4;
                case 0x15:
                    return SPEED_5;
                case 0x16:
                    return SPEED_6;
                case 0x17:
                    return SPEED_7;
                case 0x18:
                    return SPEED_8;
                case 0x19:
                    return SPEED_9;
                case 0x1A:
                    return SPEED_10;
                case 0x1B:
                    return SPEED_11;
                case 0x1C:
                    return SPEED_12;
                case 0x1D:
                    return SPEED_13;
                case 0x1E:
                    return SPEED_14;
                case 0x1F:
                    return SPEED_15;
                case 0x20:
                    return SPEED_16;
                case 0x21:
                    return SPEED_17;
                default:
                    return SPEED_1;
            }
        }
    }

    /**
     * Default 6-byte frame. Speed builders clone it and overwrite bytes 2, 3 and 5, so bytes 0, 1
     * and 4 come from here.
     */
    public byte[] template = {(byte) 0x05, (byte) 0xAF, (byte) 0x21, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    public int defaultSpeed = 10;

    /**
     * 是否放宽速度范围的下限
     */
    public boolean extendedRange = false;
    /**
     * Chooses the encoding in buildCommand, speedToCode, getSpeedRange and getSupportedSpeeds, and
     * starts as version 0.
     */
    public Version version = new Version(0, PivoType.RED);
    /**
     * Challenge saved by the state-0 auth message. The state-2 check verifies the token against
     * it, so state 0 must be built first.
     */
    public int nonce;

    /**
     * 根据固件传回的速度码转换为秒
     *
     * @param code 速度码
     * @return 转换得到的秒数
     */
    public static int speedCodeToSeconds(byte code) {
        // Uses the same table as SpeedLevel.fromCode, but an unknown code returns -1 instead of
        // 10. For example, 0x1B gives 3600 and 0x22 gives -1.
        switch (code) {
            case 0x11:
                return 10;
            case 0x12:
                return 20;
            case 0x13:
                return 30;
            case 0x14:
                return 50;
            case 0x15:
                return 60;
            case 0x16:
                return 120;
            case 0x17:
                return 300;
            case 0x18:
                return 600;
            case 0x19:
                return 1200;
            case 0x1A:
                return 1800;
            case 0x1B:
                return 3600;
            case 0x1C:
                return 7200;
            case 0x1D:
                return 10800;
            case 0x1E:
                return 21600;
            case 0x1F:
                return 43200;
            case 0x20:
                return 64800;
            case 0x21:
                return 86400;
            default:
                return -1;
        }
    }

    /**
     * 根据给定的转速，选择相应的运行模式，并返回构建完成的控制帧
     *
     * @param speed 以秒为单位，反应转速，-1时速度字节为0
     * @return 转换得到的控制帧
     */
    public byte[] buildCommand(int speed, Direction direction, int level) {
        // Version 0 passes level unchanged, so it must be a period that speedToCode knows. Later
        // versions pass level / 2 with integer division, so 21 becomes 10.
        if (version.isV0()) {
            return buildSpeedCommandV0(speed, direction, level);
        } else {
            if (version.getPivoType() == PivoType.LITE) {
                // For LITE firmware 7 the level is lowered by 2 before halving, so 20 becomes 18
                // and then 9.
                if (version.getVersion() == 0x07) {
                    // LITE 7号固件的特殊处理
                    level -= 2;
                }

                return buildSpeedCommand(speed, direction, level / 2);
            } else {
                return buildSpeedCommand(speed, direction, level / 2);
            }
        }
    }

    public byte[] buildSpeedCommandV0(int speed, Direction direction, int level) {
        byte[] output;
        // Cloning keeps the shared template unchanged by speed frames.
        output = this.template.clone();
        int timeBase = 4;
        // A speed that is not a multiple of 4 and is at most 255 is written directly; 30 gives
        // byte 5 = 30. Otherwise it is divided by 4; 40 gives 10. Since -1 % 4 is -1 in Java, -1
        // always takes the first branch, whose inner else writes 0.
        boolean isLargeTime = (speed % timeBase != 0) && (speed <= 255);
        if (isLargeTime) {
            if (speed != -1) {
                output[2] = (byte) (direction == Direction.RIGHT ? 0x25 : 0x27);
                output[3] = speedToCode(level);
                output[5] = (byte) speed;
            } else {
                output[2] = (byte) (direction == Direction.RIGHT ? 0x25 : 0x27);
                output[3] = speedToCode(level);
                output[5] = (byte) 0;
            }
        } else {
            if (speed != -1) {
                output[2] = (byte) (direction == Direction.RIGHT ? 0x21 : 0x23);
                output[3] = speedToCode(level);
                // speed / timeBase is already integer division. Results above 255 wrap when cast,
                // so 1200 / 4 = 300 is sent as 44.
                output[5] = (byte) Math.floor(speed / timeBase);
            } else {
                output[2] = (byte) (direction == Direction.RIGHT ? 0x21 : 0x23);
                output[3] = speedToCode(level);
                output[5] = (byte) 0;
            }

        }
        return output;
    }

    /**
     * Maps a period in seconds to its speed code. The first table covers 10..3600 for every
     * version; the second adds 7200..86400 only when the version is above 0. Any other value
     * leaves code 0, so 45 gives 0x00, and 7200 on version 0 also gives 0x00.
     */
    public final byte speedToCode(int speed) {
        int code = 0x00;
        switch (speed) {
            case 10:
                code = 0x11;
                break;
            case 20:
                code = 0x12;
                break;
            case 30:
                code = 0x13;
                break;
            case 50:
                code = 0x14;
                break;
            case 60:
                code = 0x15;
                break;
            case 120:
                code = 0x16;
                break;
            case 300:
                code = 0x17;
                break;
            case 600:
                code = 0x18;
                break;
            case 1200:
                code = 0x19;
                break;
            case 1800:
                code = 0x1A;
                break;
            case 3600:
                code = 0x1B;
                break;
            default:
                break;
        }

        if (version.isAboveV0()) {
            switch (speed) {
                case 7200:
                    code = 0x1C;
                    break;
                case 10800:
                    code = 0x1D;
                    break;
                case 21600:
                    code = 0x1E;
                    break;
                case 43200:
                    code = 0x1F;
                    break;
                case 64800:
                    code = 0x20;
                    break;
                case 86400:
                    code = 0x21;
                    break;
                default:
                    break;
            }
        }

        return (byte) code;
    }

    /**
     * Values outside 2..255 become 0x01. Otherwise the hex string parsed back in base 16 equals i,
     * so 200 gives the byte 0xC8, which is -56 as a signed byte.
     */
    public final byte toHexByte(int i) {
        byte result;
        if (i < 2 || i > 255) {
            result = (byte) 0x01;
        } else {
            result = (byte) Integer.parseInt(Integer.toHexString(i), 16);
        }
        return result;
    }

    /**
     * A linear scan; an empty array gives false.
     */
    public final boolean containsValue(int[] array, int item) {
        for (int array_item : array) {
            if (array_item == item) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns byte 5 as a signed value only when byte 2 is 0x04 and byte 4 is 0x01, and -1
     * otherwise. A byte of 0xFF also reads as -1. Buffers shorter than 6 bytes throw
     * ArrayIndexOutOfBoundsException.
     */
    public int parseSpeed(byte[] buffer) {
        int ret = -1;

        if (buffer[2] == (byte) 0x4 && buffer[4] == (byte) 0x1) {
            ret = buffer[5];
        }

        return ret;
    }

    /**
     * 构建认证数据包：阶段0生成随机挑战，阶段2校验认证码并给出应答
     *
     * @param state 认证阶段
     * @param token 待校验的认证码
     * @param payload 用于计算应答的数据
     * @return 相应的认证数据
     */
    public byte[] buildAuthMessage(byte state, int token, int payload) {
        if (state == (byte) 0x0) {
            // Math.abs keeps Integer.MIN_VALUE negative, so in that one case the nonce is
            // negative.
            int nonce = Math.abs(new SecureRandom().nextInt());

            byte[] handlerValue = new byte[14];
            handlerValue[0] = (byte) 0x05;
            handlerValue[1] = (byte) 0xAF;
            handlerValue[2] = (byte) 0x6F;
            handlerValue[3] = (byte) 0x00;
            handlerValue[4] = (byte) 0x00;
            handlerValue[5] = (byte) 0x00;
            // The nonce is written big-endian into bytes 6..9, so 0x12345678 gives 12 34 56 78.
            handlerValue[6] = (byte) (nonce >> 24);
            handlerValue[7] = (byte) (nonce >> 16);
            handlerValue[8] = (byte) (nonce >> 8);
            handlerValue[9] = (byte) nonce;
            handlerValue[10] = (byte) 0x00;
            handlerValue[11] = (byte) 0x00;
            handlerValue[12] = (byte) 0x00;
            handlerValue[13] = (byte) 0x00;

            // Stored as template, so later speed frames cloned from it are 14 bytes long and carry
            // these bytes beyond index 5.
            this.template = handlerValue;

            this.nonce = nonce;
        } else if (state == (byte) 0x2) {
            PivoAuthentication auth = new PivoAuthentication(version.getVersion());

            // On failure byte 3 is 0x02 and every byte from 4 to 13 stays 0.
            if (!auth.verifyAuthCode(version.getVersion(), nonce, token)) {
                // 验证失败
                byte[] handlerValue = new byte[14];
                handlerValue[0] = (byte) 0x05;
                handlerValue[1] = (byte) 0xAF;
                handlerValue[2] = (byte) 0x6F;
                handlerValue[3] = (byte) 0x02;
                handlerValue[4] = (byte) 0x00;
                handlerValue[5] = (byte) 0x00;
                handlerValue[6] = (byte) 0x00;
                handlerValue[7] = (byte) 0x00;
                handlerValue[8] = (byte) 0x00;
                handlerValue[9] = (byte) 0x00;
                handlerValue[10] = (byte) 0x00;
                handlerValue[11] = (byte) 0x00;
                handlerValue[12] = (byte) 0x00;
                handlerValue[13] = (byte) 0x00;

                this.template = handlerValue;
            } else {
                // 验证成功
                int answer = auth.getAuthAnswer(auth.authKey, payload);

                byte[] handlerValue = new byte[14];
                handlerValue[0] = (byte) 0x05;
                handlerValue[1] = (byte) 0xAF;
                handlerValue[2] = (byte) 0x6F;
                handlerValue[3] = (byte) 0x02;
                handlerValue[4] = (byte) 0x00;
                handlerValue[5] = (byte) 0x01;
                handlerValue[6] = (byte) 0x00;
                handlerValue[7] = (byte) 0x00;
                handlerValue[8] = (byte) 0x00;
                handlerValue[9] = (byte) 0x00;
                handlerValue[10] = (byte) (answer >> 24);
                handlerValue[11] = (byte) (answer >> 16);
                handlerValue[12] = (byte) (answer >> 8);
                handlerValue[13] = (byte) answer;

                this.template = handlerValue;
            }
        } else {
            // Any other state returns null and leaves template unchanged.
            return null;
        }

        // Returns template itself, not a copy.
        return this.template;
    }

    /**
     * 执行控制信号的编码
     *
     * @param speed 以秒为单位，反应转速，-1时速度字节为0
     * @return 转换得到的控制帧
     */
    public final byte[] buildSpeedCommand(int speed, Direction direction, int level) {
        byte[] output;
        output = this.template.clone();
        int timeBase = 4;
        boolean isLargeTime = (speed % timeBase != 0) && (speed <= 255);
        if (isLargeTime) {
            if (speed != -1) {
                output[2] = (byte) (direction == Direction.RIGHT ? 0x26 : 0x28);
                output[3] = toHexByte(level);
                output[5] = (byte) speed;
            } else {
                output[2] = (byte) (direction == Direction.RIGHT ? 0x26 : 0x28);
                output[3] = toHexByte(level);
                output[5] = (byte) 0;
            }
        } else {
            if (speed != -1) {
                output[2] = (byte) (direction == Direction.RIGHT ? 0x22 : 0x24);
                output[3] = toHexByte(level);
                output[5] = (byte) Math.floor(speed / timeBase);
            } else {
                output[2] = (byte) (direction == Direction.RIGHT ? 0x22 : 0x24);
                output[3] = toHexByte(level);
                output[5] = (byte) 0;
            }
        }
        return output;
    }

    /**
     * Accepts -1 and every non-negative value, with no upper limit.
     */
    public boolean isValidSpeed(int speed) {
        return speed >= -1;
    }

    /**
     * For later versions this returns the even values 10 to 510, which is 251 entries. With
     * extendedRange the loop starts at 3, giving 253 entries from 6.
     */
    public int[] getSpeedRange() {
        if (version.isV0()) {
            return getSupportedSpeeds();
        }

        int bias = 0;
        if (extendedRange) {
            bias = 2;
        }

        int[] result = new int[251 + bias];
        for (int i = 5 - bias, o = 0; i <= 255; i++) {
            result[o++] = i * 2;
        }
        return result;
    }

    /**
     * Version 0 gets the eleven periods speedToCode encodes for it; later versions get all
     * seventeen.
     */
    public int[] getSupportedSpeeds() {
        if (version.isV0()) {
            return new int[]{10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600};
        } else {
            final int[] supportedSpeeds = {10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600, 7200, 10800, 21600, 43200, 64800, 86400};

            return supportedSpeeds;
        }
    }
}
