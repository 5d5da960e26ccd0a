/*
 * Captures an X11 display through FFmpeg's x11grab device and converts each frame into a Java
 * image that is shown in a window. setUp opens the device and allocates the packet, the conversion
 * context, a BGR24 frame and a BufferedImage, all sized from stream 0. start then runs frame tasks
 * in an endless loop and repaints the preview after each one. Meanwhile a daemon timer runs a
 * print task every five seconds. Timings is synchronized because the loop and the timer run on
 * separate threads.
 */
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avdevice;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;

public class main {
    public static void main(String[] args) {
        new GrabScreen().start();
    }

    /**
     * Returns rather than throws, so callers can write throw rethrow(e); checked exceptions are
     * wrapped, and unchecked ones pass through unchanged.
     */
    static RuntimeException rethrow(Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    static void print(Object o) {
        System.out.println(o);
    }

    static class Timings {
        private final LinkedHashMap<String, long[]> countAndNanos = new LinkedHashMap<>();

        synchronized void time(String name, Runnable r) {
            long start = System.nanoTime();
            r.run();
            // Index 0 holds the run count and index 1 the total nanoseconds; the LinkedHashMap
            // keeps names in the order they were first timed.
            long[] step = countAndNanos.computeIfAbsent(name, k -> new long[2]);
            step[0]++;
            step[1] += System.nanoTime() - start;
        }

        synchronized String render() {
            StringBuilder table = new StringBuilder();
            // The average is total nanos / 1e6 / count, so 3 runs totalling 6,000,000 ns print
            // 2.000 ms. The count is never zero, because an entry is only created inside time,
            // which increments it at once.
            countAndNanos.forEach((name, step) -> table.append(
                    String.format("%-20s %8d runs %10.3f ms%n", name, step[0], step[1] / 1e6 / step[0])));
            return table.toString();
        }
    }

    static class GrabScreen {
        final Timings timings = new Timings();
        avformat.AVFormatContext x11GrabDevice;
        avcodec.AVPacket pkt;
        swscale.SwsContext swsContext;
        IntPointer bgr0Linesize;
        avutil.AVFrame rgbFrame;
        BufferedImage bufferedImage;

        void setUp(String display) {
            avdevice.avdevice_register_all();
            x11GrabDevice = new avformat.AVFormatContext(null);
            // A negative return means failure, and the message names the display that could not be
            // opened.
            if (avformat.avformat_open_input(x11GrabDevice, display, avformat.av_find_input_format("x11grab"), null) < 0) {
                throw new RuntimeException("Cannot open display " + display);
            }
            avcodec.AVCodecParameters codecpar = x11GrabDevice.streams(0).codecpar();
            int width = codecpar.width();
            int height = codecpar.height();
            pkt = new avcodec.AVPacket();
            // BGR0 uses 4 bytes per pixel, so a 1920-wide source line is 7680 bytes.
            bgr0Linesize = new IntPointer(new int[] {4 * width});
            rgbFrame = avutil.av_frame_alloc();
            // BGR24 has the same byte order as TYPE_3BYTE_BGR.
            rgbFrame.format(avutil.AV_PIX_FMT_BGR24).width(width).height(height);
            // Alignment 1: line size 3 * width, as in the image's array.
            avutil.av_frame_get_buffer(rgbFrame, 1);
            bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            // The source and target sizes are equal, so this converts only the pixel format,
            // dropping the padding byte.
            swsContext = swscale.sws_getContext(width, height, avutil.AV_PIX_FMT_BGR0,
                    width, height, avutil.AV_PIX_FMT_BGR24, swscale.SWS_BILINEAR, null, null, (double[]) null);
        }

        void start() {
            setUp(System.getenv("DISPLAY"));
            GrabScreenPreviewFrame previewFrame = new GrabScreenPreviewFrame(this);
            previewFrame.setSize(bufferedImage.getWidth(), bufferedImage.getHeight());
            previewFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            previewFrame.setVisible(true);
            GrabScreenPrintTask printTask = new GrabScreenPrintTask(this);
            // Daemon timer, so it never keeps the JVM alive; its first run is after 5 s, then
            // every 5 s.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    printTask.run();
                }
            }, 5000, 5000);
            GrabScreenFrameTask frameTask = new GrabScreenFrameTask(this, new PointerPointer(1));
            // The loop has no exit; the program ends through the window's EXIT_ON_CLOSE.
            while (true) {
                frameTask.run();
                previewFrame.repaint();
            }
        }
    }
}
