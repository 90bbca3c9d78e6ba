// Stand-in for org.webrtc.SeqParameterSet of the custom WebRTC build: an H.264 sequence parameter set read
// from its RBSP (after the NAL header), for the picture size it gives.
package org.webrtc;

import java.nio.ByteBuffer;

public class SeqParameterSet {

    private int picWidthInMbsMinus1;
    private int picHeightInMapUnitsMinus1;
    private boolean frameMbsOnly;
    private int chromaFormatIdc = 1;
    private boolean frameCropping;
    private int cropLeft;
    private int cropRight;
    private int cropTop;
    private int cropBottom;

    public static SeqParameterSet read(ByteBuffer rbsp) {
        BitReader in = new BitReader(rbsp);
        SeqParameterSet sps = new SeqParameterSet();
        int profileIdc = in.bits(8);
        in.bits(16); // constraint flags, level_idc
        in.ue(); // seq_parameter_set_id
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
                || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128) {
            sps.chromaFormatIdc = in.ue();
            if (sps.chromaFormatIdc == 3) {
                in.bits(1); // separate_colour_plane_flag
            }
            in.ue(); // bit_depth_luma_minus8
            in.ue(); // bit_depth_chroma_minus8
            in.bits(1); // qpprime_y_zero_transform_bypass_flag
            if (in.bits(1) == 1) { // seq_scaling_matrix_present_flag
                for (int i = 0; i < (sps.chromaFormatIdc != 3 ? 8 : 12); i++) {
                    if (in.bits(1) == 1) {
                        skipScalingList(in, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        in.ue(); // log2_max_frame_num_minus4
        int picOrderCntType = in.ue();
        if (picOrderCntType == 0) {
            in.ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            in.bits(1); // delta_pic_order_always_zero_flag
            in.se(); // offset_for_non_ref_pic
            in.se(); // offset_for_top_to_bottom_field
            int cycle = in.ue();
            for (int i = 0; i < cycle; i++) {
                in.se();
            }
        }
        in.ue(); // max_num_ref_frames
        in.bits(1); // gaps_in_frame_num_value_allowed_flag
        sps.picWidthInMbsMinus1 = in.ue();
        sps.picHeightInMapUnitsMinus1 = in.ue();
        sps.frameMbsOnly = in.bits(1) == 1;
        if (!sps.frameMbsOnly) {
            in.bits(1); // mb_adaptive_frame_field_flag
        }
        in.bits(1); // direct_8x8_inference_flag
        sps.frameCropping = in.bits(1) == 1;
        if (sps.frameCropping) {
            sps.cropLeft = in.ue();
            sps.cropRight = in.ue();
            sps.cropTop = in.ue();
            sps.cropBottom = in.ue();
        }
        return sps;
    }

    /**
     * {width, height} of the decoded picture, cropping applied.
     */
    public int[] getPicSize() {
        int width = (picWidthInMbsMinus1 + 1) * 16;
        int height = (2 - (frameMbsOnly ? 1 : 0)) * (picHeightInMapUnitsMinus1 + 1) * 16;
        if (frameCropping) {
            int cropUnitX = chromaFormatIdc == 0 || chromaFormatIdc == 3 ? 1 : 2;
            int cropUnitY = (chromaFormatIdc == 1 ? 2 : 1) * (2 - (frameMbsOnly ? 1 : 0));
            width -= cropUnitX * (cropLeft + cropRight);
            height -= cropUnitY * (cropTop + cropBottom);
        }
        return new int[] {width, height};
    }

    private static void skipScalingList(BitReader in, int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                nextScale = (lastScale + in.se() + 256) % 256;
            }
            lastScale = nextScale == 0 ? lastScale : nextScale;
        }
    }

    /**
     * Reads bits of an RBSP, leaving out emulation prevention bytes (0x03 after two zero bytes).
     */
    private static final class BitReader {
        private final ByteBuffer buffer;
        private int current;
        private int bitsLeft;
        private int zeros;

        BitReader(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        private int nextByte() {
            int value = buffer.get() & 0xff;
            if (zeros >= 2 && value == 3) {
                zeros = 0;
                value = buffer.get() & 0xff;
            }
            zeros = value == 0 ? zeros + 1 : 0;
            return value;
        }

        int bits(int count) {
            int value = 0;
            for (int i = 0; i < count; i++) {
                if (bitsLeft == 0) {
                    current = nextByte();
                    bitsLeft = 8;
                }
                bitsLeft--;
                value = (value << 1) | ((current >> bitsLeft) & 1);
            }
            return value;
        }

        int ue() {
            int leadingZeros = 0;
            while (bits(1) == 0) {
                leadingZeros++;
            }
            return leadingZeros == 0 ? 0 : (1 << leadingZeros) - 1 + bits(leadingZeros);
        }

        int se() {
            int value = ue();
            return (value & 1) == 1 ? (value + 1) / 2 : -(value / 2);
        }
    }
}
