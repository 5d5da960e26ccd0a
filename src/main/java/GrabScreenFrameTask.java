/*
 * Reads one captured packet from the grab device, scales it with swscale into the shared RGB
 * frame, copies that frame into the shared image's pixel array, then releases the packet. Each
 * step runs inside a timings.time call under its own label, so the timings hold per-step costs.
 * The device, packet, scaler context, frame and image all live on grabScreen. Only the pointer
 * array is owned by the task and reused on every run. A failed read throws, and any exception goes
 * out through main.rethrow.
 */
import java.awt.image.DataBufferByte;

import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.swscale;

// Reads one frame from the X11 grab device, converts it to RGB and copies it into the buffered image.
class GrabScreenFrameTask implements Runnable {
    final main.GrabScreen grabScreen;
    private final PointerPointer pktDataPointer;

    GrabScreenFrameTask(main.GrabScreen grabScreen, PointerPointer pktDataPointer) {
        this.grabScreen = grabScreen;
        this.pktDataPointer = pktDataPointer;
    }

    @Override
    public void run() {
        try {
            grabScreen.timings.time("av_read_frame", () -> {
                // A negative return means no packet was read, so throwing here stops sws_scale
                // from running on stale or empty packet data.
                if (avformat.av_read_frame(grabScreen.x11GrabDevice, grabScreen.pkt) < 0) {
                    throw new RuntimeException("av_read_frame failed");
                }
            });
            // Slot 0 is pointed at the current packet's data on every run, so the scaler reads
            // this frame's bytes.
            grabScreen.timings.time("pktDataPointer.put", () -> pktDataPointer.put(grabScreen.pkt.data()));
            // Scales all rows, from row 0 to the RGB frame's height, in one call.
            grabScreen.timings.time("sws_scale", () -> swscale.sws_scale(
                        grabScreen.swsContext,
                        pktDataPointer,
                        grabScreen.bgr0Linesize,
                        0,
                        grabScreen.rgbFrame.height(),
                        grabScreen.rgbFrame.data(),
                        grabScreen.rgbFrame.linesize()));
            DataBufferByte dataBuffer = (DataBufferByte) grabScreen.bufferedImage.getRaster().getDataBuffer();
            grabScreen.timings.time("rgbFrame get data", () -> {
                // Copies as many bytes as the image's array holds from plane 0, so the RGB frame's
                // layout must match the image's.
                grabScreen.rgbFrame.data(0).get(dataBuffer.getData());
                // The packet is released only after its scaled copy is taken, which leaves pkt
                // free for the next av_read_frame.
                avcodec.av_packet_unref(grabScreen.pkt);
            });
        } catch (Exception e) {
            throw main.rethrow(e);
        }
    }

    @Override
    public String toString() {
        // Describes the task by its first step, for display.
        return "timings.time(\"av_read_frame\", -> av_read_frame(x11GrabDevice, pkt));\r\n" +
        "       ...";
    }
}
