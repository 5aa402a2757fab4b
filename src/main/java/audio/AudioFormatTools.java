/*
 * Static helpers that map a numeric codec id to Speex encoder settings and size constants, plus
 * small PCM and volume utilities. AudioCapture takes its Speex mode and quality from here and
 * sizes its read buffer with calcOneSecondBufferSize. The body-byte helpers look up per-frame
 * sizes in the Speex library tables. Unknown ids fall to defaults of 0 or 1 instead of failing.
 */
package audio;

import org.xiph.speex.NbCodec;
import org.xiph.speex.NbEncoder;
import org.xiph.speex.SbCodec;
import org.xiph.speex.SbEncoder;

import java.util.Calendar;

public class AudioFormatTools {
    /**
     * Wall-clock milliseconds, so the value jumps if the system clock is changed.
     */
    public static long getTickCount() {
        return Calendar.getInstance().getTimeInMillis();
    }
    public static final int Codec_GSM_0 = 0;
    public static final int Codec_Speex_1 = 1;
    public static final int Codec_Speex_2 = 2;
    public static final int Codec_Speex_3 = 3;
    public static final int Codec_Speex_4 = 4;
    public static final int Codec_Speex_5 = 5;
    public static final int Codec_Speex_6 = 6;
    public static final int Codec_Speex_7 = 7;
    public static final int Codec_Speex_8 = 8;

    /**
     * Takes a frame size from the Speex tables and rounds up to whole bytes; (n + 7) / 8 is
     * ceiling division, so 300 gives 38. The id indexes the quality map directly, so it must lie
     * within that map's length.
     */
    public static int getNBandSpeexBodyBytes(int Codec) {
        return (NbCodec.NB_FRAME_SIZE[NbEncoder.NB_QUALITY_MAP[Codec]] + 7) / 8;
    }

    /**
     * Wideband adds a high-band size to the narrowband one before rounding; ultra-wideband below
     * adds a further entry from the same sub-band table.
     */
    public static int getWideBandSpeexBodyBytes(int Codec) {
        return (NbCodec.NB_FRAME_SIZE[SbEncoder.NB_QUALITY_MAP[Codec]] + SbCodec.SB_FRAME_SIZE[SbEncoder.WB_QUALITY_MAP[Codec]] + 7) / 8;
    }

    public static int getUltraWBSpeexBodyBytes(int Codec) {
        return (NbCodec.NB_FRAME_SIZE[SbEncoder.NB_QUALITY_MAP[Codec]] + SbCodec.SB_FRAME_SIZE[SbEncoder.WB_QUALITY_MAP[Codec]] + SbCodec.SB_FRAME_SIZE[SbEncoder.UWB_QUALITY_MAP[Codec]] + 7) / 8;
    }

    //for 16-bit audio
    public static int get16PeakLevel(byte[] data) {
        // Samples are read as little-endian pairs, low byte first, and the largest magnitude is
        // kept: bytes 0x00, 0x80 form -32768, whose absolute value as an int is 32768, so results
        // range from 0 to 32768.
        int Result = 0;
        int i = 0;
        short high_byte;
        short low_byte;
        short value = 0;
        while (i < data.length) {
            low_byte = (short) (data[i] & 0xff);
            high_byte = (short) (data[i + 1] & 0xff);
            value = (short) (high_byte << 8 | low_byte);
            i += 2;
            if (Math.abs(value) > Math.abs(Result)) {
                Result = Math.abs(value);
            }
        }
        return Result;
    }

    //-- Корректировочный Коофицент миниматайзера -------------------------------
    public static float getVolumeCoefficient(int level) {
        // Levels 0 to 15 map to tenths of the level, except 10, which falls to the default of 1
        // along with every unlisted level; 16 and 17 both give 2.0.
        switch (level) {
            case 0:
                return 0F;
            case 1:
                return 0.1F;
            case 2:
                return 0.2f;
            case 3:
                return 0.3f;
            case 4:
                return 0.4f;
            case 5:
                return 0.5f;
            case 6:
                return 0.6f;
            case 7:
                return 0.7f;
            case 8:
                return 0.8f;
            case 9:
                return 0.9f;
            case 11:
                return 1.1f;
            case 12:
                return 1.2f;
            case 13:
                return 1.3f;
            case 14:
                return 1.4f;
            case 15:
                return 1.5f;
            case 16:
            case 17:
                return 2.0f;
            default:
                return 1;
        }
    }
    public static boolean IsCompressorSupported(int Codec) {
        // True only for ids 2, 3, 6, 7 and 8.
        return Codec == Codec_Speex_2 | Codec == Codec_Speex_3 | Codec == Codec_Speex_6 | Codec == Codec_Speex_7 | Codec == Codec_Speex_8;
    }

    public static int calcOneSecondBufferSize(int bytesPerSample, int sampleRate) {
        return bytesPerSample * sampleRate;
    }

    /**
     * Codec_Speex_8 and unknown ids give 0.
     */
    public static int getAVBPS(int Codec) {
        switch (Codec) {
            case Codec_GSM_0:
                return 1625;
            case Codec_Speex_1:
                return 1375;
            case Codec_Speex_2:
                return 1600;
            case Codec_Speex_3:
                return 2100;
            case Codec_Speex_4:
                return 3475;
            case Codec_Speex_5:
                return 1825;
            case Codec_Speex_6:
                return 2800;
            case Codec_Speex_7:
                return 3700;
            default:
                return 0;
        }
    }

    /**
     * Same coverage as getAVBPS: Codec_Speex_8 and unknown ids give 0.
     */
    public static int getBlockAlignByCodecId(int Codec) {
        switch (Codec) {
            case Codec_GSM_0:
                return 65;
            case Codec_Speex_1:
                return 55;
            case Codec_Speex_2:
                return 32;
            case Codec_Speex_3:
                return 42;
            case Codec_Speex_4:
                return 139;
            case Codec_Speex_5:
                return 73;
            case Codec_Speex_6:
                return 56;
            case Codec_Speex_7:
                return 74;
            default:
                return 0;
        }
    }

    public static int getSpeexModeByCodecId(int Codec) {
        // Codec_GSM_0, Codec_Speex_1, Codec_Speex_8 and unknown ids all fall to mode 0.
        switch (Codec) {
            case Codec_Speex_6:
            case Codec_Speex_7:
            case Codec_Speex_5:
                return 2; //1- WB //2- UWB //0- NB

            case Codec_Speex_2:
            case Codec_Speex_3:
            case Codec_Speex_4:
                return 1; //1- WB

            default:
                return 0;

        }
    }

    /**
     * Codec_GSM_0 and unknown ids give quality 0.
     */
    public static int getSpeexQualityByCodecId(int Codec) {
        switch (Codec) {
            case Codec_Speex_1:
                return 4;
            case Codec_Speex_2:
                return 4;
            case Codec_Speex_3:
                return 5;
            case Codec_Speex_4:
                return 8;
            case Codec_Speex_5:
                return 7;
            case Codec_Speex_6:
                return 6;
            case Codec_Speex_7:
                return 8;

            case Codec_Speex_8:
                return 3;
            default:
                return 0;

        }
    }

}
