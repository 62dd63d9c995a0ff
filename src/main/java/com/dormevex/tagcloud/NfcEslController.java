/*
 * Drives an NFC e-paper price tag over ISO-DEP: reader mode hands each detected tag to a single
 * worker thread, which selects the tag application, reads and parses its device records, and may
 * verify a PIN. It then checks the template size against the screen and sends encoded colour
 * planes in fixed chunks before triggering and polling a screen refresh. A busy flag shared
 * between the reader callback, the worker and stopReader lets only one transfer run at a time.
 * Listener callbacks from the worker are posted to the main looper.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Callers must call startReader, then stopReader when reading should pause, and shutdown when the
 * worker thread is no longer needed.
 */
final class NfcEslController {

    interface Listener {
        void onWaiting();

        void onDeviceDetected(NfcDeviceInfo info);

        void onProgress(int percent, String status);

        void onSuccess(NfcDeviceInfo info);

        void onError(String message);
    }

    /**
     * 250 payload bytes per write; with the 5 header bytes each write command is exactly 255
     * bytes.
     */
    private static final int CHUNK_SIZE = 0xfa;

    private static final byte[] SELECT_APP = hex("00A4040007D2760000850101");

    private static final byte[] READ_POWER_STATUS = hex("F0D801FE050000000000");

    private static final byte[] READ_DEVICE = hex("00D1000000");

    private static final byte[] READ_DEVICE_EXTENDED = hex("F0D8000005000000000E");

    private final NfcAdapter adapter;

    /**
     * Every listener call made from the worker goes through this handler so it arrives on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * A single thread keeps tag transfers strictly serial, even if the busy flag is cleared early
     * by stopReader.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Set by the reader callback before queuing a transfer and cleared in transfer's finally block
     * or by stopReader.
     */
    private final java.util.concurrent.atomic.AtomicBoolean busy = new java.util.concurrent.atomic.AtomicBoolean();

    /**
     * Guards disableReaderMode so stopReader only calls it after enableReaderMode succeeded.
     */
    private volatile boolean readerEnabled;

    NfcEslController(Activity activity) {
        adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    boolean isSupported() {
        return adapter != null;
    }

    boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    void startReader(
            Activity activity,
            Bitmap templateBitmap,
            int templateWidth,
            int templateHeight,
            String pin,
            Listener listener) {
        // Clears any earlier reader registration first, so a repeated call replaces the previous
        // template, PIN and listener.
        stopReader(activity);
        if (adapter == null) {
            // Errors here are delivered synchronously on the caller's thread, not posted through
            // the main handler.
            listener.onError("这台手机不支持 NFC。");
            return;
        }
        if (!adapter.isEnabled()) {
            listener.onError("NFC 尚未开启，请先在系统设置中开启。");
            return;
        }
        busy.set(false);
        Bundle options = new Bundle();
        // Checks tag presence every 250 ms while the tag is held.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
        adapter.enableReaderMode(
                activity,
                tag -> {
                    // Ignore further taps while a transfer is still running.
                    if (!busy.compareAndSet(false, true)) {
                        return;
                    }
                    // The PIN is trimmed once here, and null becomes empty, so transfer can call
                    // isBlank without a null check.
                    worker.execute(() -> transfer(tag, templateBitmap, templateWidth, templateHeight, pin == null ? "" : pin.trim(), listener));
                },
                NfcAdapter.FLAG_READER_NFC_A
                        | NfcAdapter.FLAG_READER_NFC_B
                        | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                options);
        readerEnabled = true;
        // Called directly, so onWaiting fires on the caller's thread before any posted progress
        // from a later tap.
        listener.onWaiting();
    }

    void stopReader(Activity activity) {
        if (adapter != null && readerEnabled) {
            try {
                adapter.disableReaderMode(activity);
            } catch (RuntimeException ignored) {
            }
        }
        readerEnabled = false;
        // Resetting busy lets the next tap start a transfer, even if an earlier one is still
        // finishing on the worker.
        busy.set(false);
    }

    void shutdown(Activity activity) {
        stopReader(activity);
        // shutdownNow interrupts a running transfer; a sleep inside refresh then throws
        // InterruptedException, which transfer's catch reports through onError.
        worker.shutdownNow();
    }

    /**
     * Runs on the worker thread. Progress steps are 3, 6, 8, 12, then 12 to 88 during chunk
     * writes, 90, and 100. Any exception becomes one posted onError call.
     */
    private void transfer(
            Tag tag,
            Bitmap templateBitmap,
            int templateWidth,
            int templateHeight,
            String pin,
            Listener listener) {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            fail(listener, "检测到的 NFC 标签不是受支持的 IsoDep 价签。");
            return;
        }
        try {
            progress(listener, 3, "正在连接 NFC 价签…");
            // 50 seconds per transceive, which leaves room for slow writes and refresh commands.
            isoDep.setTimeout(50_000);
            isoDep.connect();
            byte[] selectResponse = isoDep.transceive(SELECT_APP);
            requireSuccess(selectResponse, "无法选择 NFC 价签应用。");

            progress(listener, 6, "正在检查价签供电状态…");
            // The power-status response is read but not checked.
            isoDep.transceive(READ_POWER_STATUS);

            progress(listener, 8, "正在读取价签信息…");
            byte[] basic = isoDep.transceive(READ_DEVICE);
            byte[] extended = isoDep.transceive(READ_DEVICE_EXTENDED);
            String extendedStatus = responseCode(extended);
            // Status strings are the hex of the whole response, so this matches only when the tag
            // answers with exactly two bytes 69 85 and no data.
            boolean pinRequired = "6985".equals(extendedStatus);
            if (pinRequired) {
                if (pin.isBlank()) {
                    throw new IOException("该价签需要 PIN，请输入供应商 PIN 后重新贴近。");
                }
                if (!verifyPin(isoDep, pin)) {
                    throw new IOException("NFC 价签拒绝了该 PIN。");
                }
                // The extended record is read again after a successful PIN, so the parser sees the
                // unlocked data instead of the status-only reply.
                extended = isoDep.transceive(READ_DEVICE_EXTENDED);
            }
            // Both responses are concatenated, trailing status bytes included; the record walker
            // skips anything that does not form a complete record.
            NfcDeviceInfo info = parseDeviceInfo(join(basic, extended));
            info.pinRequired = pinRequired;
            if (info.width <= 0 || info.height <= 0) {
                throw new IOException("NFC 价签返回了未知的屏幕尺寸。");
            }
            main.post(() -> listener.onDeviceDetected(info));

            Bitmap screen;
            // When the tag reports the template's dimensions swapped, for example a 296×128 tag
            // with a 128×296 template, the bitmap is rotated to match. Equal dimensions are used
            // as is, and any other size is rejected before data is sent.
            if (info.width == templateHeight && info.height == templateWidth) {
                screen = rotate90(templateBitmap);
            } else if (info.width == templateWidth && info.height == templateHeight) {
                screen = templateBitmap;
            } else {
                throw new IOException(
                        "模板 "
                                + templateWidth
                                + " × "
                                + templateHeight
                                + " 与价签 "
                                + info.resolution()
                                + " 不匹配。");
            }

            progress(listener, 12, "正在准备电子纸颜色数据…");
            java.util.List<NfcImageEncoder.Plane> planes = NfcImageEncoder.encode(screen, info);
            int totalChunks = 0;
            for (NfcImageEncoder.Plane plane : planes) {
                // Ceiling division with a minimum of one, e.g. 600 bytes gives (600+249)/250 = 3
                // chunks; an empty plane still counts and sends one all-zero chunk.
                totalChunks += Math.max(1, (plane.data.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
            }
            int sentChunks = 0;
            for (NfcImageEncoder.Plane plane : planes) {
                int chunks = Math.max(1, (plane.data.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
                for (int chunk = 0; chunk < chunks; chunk++) {
                    // Fixed-size write command: header, plane index, chunk index, length, zero-padded payload.
                    byte[] command = new byte[255];
                    command[0] = (byte) 0xF0;
                    command[1] = (byte) 0xD2;
                    command[2] = (byte) plane.index;
                    command[3] = (byte) chunk;
                    command[4] = (byte) CHUNK_SIZE;
                    int offset = chunk * CHUNK_SIZE;
                    // For the 600-byte example, the third chunk has offset 500 and length 100, and
                    // the other 150 payload bytes stay zero. Length can be zero or negative only
                    // for an empty plane, which the check below skips.
                    int length = Math.min(CHUNK_SIZE, plane.data.length - offset);
                    if (length > 0) {
                        System.arraycopy(plane.data, offset, command, 5, length);
                    }
                    byte[] response = isoDep.transceive(command);
                    requireSuccess(response, "图像传输被中断。");
                    sentChunks++;
                    // Maps writes onto 12..88%: with 10 chunks, after the 5th write progress is 12
                    // + round(38) = 50, and after the last it is 88.
                    int progress = 12 + Math.round(sentChunks * 76f / Math.max(1, totalChunks));
                    progress(listener, progress, "正在传输图像 " + sentChunks + " / " + totalChunks);
                }
            }

            progress(listener, 90, "正在刷新电子纸屏幕…");
            refresh(isoDep);
            progress(listener, 100, "NFC 刷新完成");
            main.post(() -> listener.onSuccess(info));
        } catch (Exception exception) {
            fail(listener, cleanError(exception));
        } finally {
            try {
                // The tag is closed on every path, and busy is cleared afterwards so the next tap
                // can start.
                isoDep.close();
            } catch (IOException ignored) {
            }
            busy.set(false);
        }
    }

    private static boolean verifyPin(IsoDep isoDep, String pin) throws IOException {
        byte[] text = pin.getBytes(StandardCharsets.UTF_8);
        // Longer PINs are rejected without sending anything; callers treat this the same as a PIN
        // refused by the tag.
        if (text.length > 240) {
            return false;
        }
        // All header bytes except index 1 and the length at index 4 stay zero, and the PIN bytes
        // follow from index 5.
        byte[] command = new byte[5 + text.length];
        command[1] = 0x20;
        command[4] = (byte) text.length;
        System.arraycopy(text, 0, command, 5, text.length);
        return isSuccess(isoDep.transceive(command));
    }

    /**
     * The first reply chooses the path: 019000 returns at once without polling, 698A fails, 6986
     * or 68C6 triggers up to five follow-up commands 100 ms apart, and any other reply not ending
     * in 9000 fails. Otherwise the status is polled.
     */
    private static void refresh(IsoDep isoDep) throws IOException, InterruptedException {
        byte[] whiteScreen = isoDep.transceive(hex("F0D4058000"));
        String whiteStatus = responseCode(whiteScreen);
        if ("019000".equals(whiteStatus)) {
            return;
        }
        if ("698A".equals(whiteStatus)) {
            throw new IOException("价签拒绝了屏幕刷新。");
        }
        if ("6986".equals(whiteStatus) || "68C6".equals(whiteStatus)) {
            for (int attempt = 0; attempt < 5; attempt++) {
                byte[] retry = isoDep.transceive(hex("F0D4850000"));
                // isSuccess already accepts 009000, since it only checks the 9000 suffix.
                if (isSuccess(retry) || "009000".equals(responseCode(retry))) {
                    return;
                }
                Thread.sleep(100);
            }
            throw new IOException("屏幕刷新被中断。");
        }
        if (!isSuccess(whiteScreen) && !"009000".equals(whiteStatus)) {
            throw new IOException("价签拒绝刷新指令：" + whiteStatus + "。");
        }
        // Poll the refresh status until the screen has finished updating.
        for (int attempt = 0; attempt < 1_000; attempt++) {
            byte[] status = isoDep.transceive(hex("F0DE000001"));
            String code = responseCode(status);
            if ("009000".equals(code) || "9000".equals(code)) {
                return;
            }
            if ("019000".equals(code)) {
                Thread.sleep(100);
                continue;
            }
            if ("698A".equals(code)) {
                throw new IOException("价签刷新失败。");
            }
            if ("6986".equals(code) || "68C6".equals(code)) {
                throw new IOException("屏幕刷新被中断。");
            }
            throw new IOException("价签返回刷新状态 " + code + "。");
        }
        throw new IOException("等待电子纸刷新超时。");
    }

    /**
     * Package-visible and static, so it parses a byte array without a tag. Later records override
     * earlier ones; for example an E0 or A1 record replaces the colour count taken from A0.
     */
    static NfcDeviceInfo parseDeviceInfo(byte[] data) {
        NfcDeviceInfo info = new NfcDeviceInfo();
        int offset = 0;
        // Walk type/length/value records; on an empty or truncated record, resync one byte further.
        while (offset + 2 <= data.length) {
            int type = data[offset] & 0xff;
            int length = data[offset + 1] & 0xff;
            // With a zero length, or a length that runs past the end, the parser advances only one
            // byte. This lets it skip status words and padding and find the next type byte.
            if (length == 0 || offset + 2 + length > data.length) {
                offset += 1;
                continue;
            }
            if (type == 0xA0 && length >= 7) {
                int manufacturer = data[offset + 2] & 0xff;
                info.manufacturer = manufacturerName(manufacturer)
                        + " ("
                        + String.format(Locale.US, "%02X", manufacturer)
                        + ")";
                // Uses the high nibble of the third value byte with a minimum of 2. Height and
                // width are big-endian, e.g. bytes 01 28 give 296.
                info.colorCount = Math.max(2, (data[offset + 4] & 0xff) >>> 4);
                info.height = ((data[offset + 5] & 0xff) << 8) | (data[offset + 6] & 0xff);
                info.width = ((data[offset + 7] & 0xff) << 8) | (data[offset + 8] & 0xff);
            } else if (type == 0xC1 && length >= 4) {
                // Only the first four value bytes become the UID, even when the record is longer.
                info.uid = toHex(Arrays.copyOfRange(data, offset + 2, offset + 6));
            } else if (type == 0xE0 && length >= 2) {
                int header = data[offset + 2] & 0xff;
                info.size = header >>> 4;
                info.colorCount = header & 0x0f;
                info.colors.clear();
                for (int index = 0; index < info.colorCount; index++) {
                    // Colour pairs start one byte after the header, and a pair whose second byte
                    // would fall outside the record stops the loop.
                    int colorOffset = offset + 4 + index * 2;
                    if (colorOffset + 1 >= offset + 2 + length) {
                        break;
                    }
                    int colorCode = data[colorOffset] & 0xff;
                    int depth = data[colorOffset + 1] & 0xff;
                    applyColor(info, colorCode, depth);
                }
            } else if (type == 0xA1 && length >= 2) {
                info.refreshScan = data[offset + 2] & 0xff;
                int flags = data[offset + 3] & 0xff;
                // A flags byte of E0 leaves size and colours untouched.
                if (flags != 0xE0) {
                    info.size = flags >>> 4;
                    info.colorCount = flags & 0x0f;
                    info.colors.clear();
                    for (int index = 0; index < info.colorCount; index++) {
                        int colorOffset = offset + 4 + index;
                        if (colorOffset >= offset + 2 + length) {
                            break;
                        }
                        int value = data[colorOffset] & 0xff;
                        int colorCode = value >>> 5;
                        // Top three bits pick the colour and a shift sized by the colour count
                        // gives the depth, e.g. two colours and 0x41 give code 2, depth
                        // (0x41>>>4)&1 = 0. Four colours and 0x6A give code 3, depth (0x6A>>>2)&3
                        // = 2.
                        int depth = value >>> Math.max(0, 6 - info.colorCount);
                        depth &= info.colorCount == 2 ? 0x01 : 0x03;
                        applyColor(info, colorCode, depth);
                    }
                }
            }
            offset += 2 + length;
        }
        // ISO-8859-1 maps every byte to one char, so the marker text can be searched in raw binary
        // data.
        String version = new String(data, StandardCharsets.ISO_8859_1);
        if (version.contains("4_color Screen")) {
            // Reads the A0 layout from the very start of the joined buffer, not from a walked
            // record, and halves the height, e.g. 592 becomes 296. This fixes the palette order as
            // black, white, yellow, red.
            if (data.length >= 9 && (data[0] & 0xff) == 0xA0) {
                int reportedHeight = (data[5] & 0xff) << 8 | (data[6] & 0xff);
                info.height = reportedHeight / 2;
                info.width = (data[7] & 0xff) << 8 | (data[8] & 0xff);
            }
            info.fourColorPacked = true;
            info.colorCount = 4;
            info.size = 2;
            info.black = 0;
            info.white = 1;
            info.yellow = 2;
            info.red = 3;
            info.colors.clear();
            info.colors.add("黑");
            info.colors.add("白");
            info.colors.add("红");
            info.colors.add("黄");
        }
        // When no record listed colours, the palette is built from colorCount alone; a count of 2
        // or less gives black and white.
        if (info.colors.isEmpty()) {
            info.colors.add("黑");
            info.colors.add("白");
            if (info.colorCount >= 3) {
                info.colors.add("红");
            }
            if (info.colorCount >= 4) {
                info.colors.add("黄");
            }
        }
        return info;
    }

    /**
     * Only codes 0–3 record a depth for the encoder; the other codes only add a display name.
     */
    private static void applyColor(NfcDeviceInfo info, int colorCode, int depth) {
        switch (colorCode) {
            case 0 -> {
                info.black = depth;
                info.colors.add("黑");
            }
            case 1 -> {
                info.white = depth;
                info.colors.add("白");
            }
            case 2 -> {
                info.red = depth;
                info.colors.add("红");
            }
            case 3 -> {
                info.yellow = depth;
                info.colors.add("黄");
            }
            case 4 -> info.colors.add("橙");
            case 5 -> info.colors.add("绿");
            case 6 -> info.colors.add("青");
            case 7 -> info.colors.add("蓝");
            case 8 -> info.colors.add("紫");
            default -> info.colors.add("颜色 " + colorCode);
        }
    }

    private static String manufacturerName(int code) {
        switch (code) {
            case 0x00:
                return "Good Display";
            case 0x10:
                return "E Ink";
            case 0x20:
                return "OED";
            case 0x30:
                return "Waveshare";
            case 0x40:
                return "PDI";
            case 0x60:
                return "Jingdafeng";
            case 0x70:
                return "DKE";
            case 0x80:
                return "WiseChip";
            default:
                return "Other";
        }
    }

    /**
     * With filtering off, pixel colours are not blended during rotation.
     */
    private static Bitmap rotate90(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90f);
        return Bitmap.createBitmap(
                source,
                0,
                0,
                source.getWidth(),
                source.getHeight(),
                matrix,
                false);
    }

    private static void requireSuccess(byte[] response, String message) throws IOException {
        if (!isSuccess(response)) {
            throw new IOException(message + " (" + responseCode(response) + ")");
        }
    }

    private static boolean isSuccess(byte[] response) {
        // The suffix check also accepts 019000 and 009000, and data followed by 9000. A null
        // response becomes "NO RESPONSE" and fails.
        return responseCode(response).endsWith("9000");
    }

    private static String responseCode(byte[] response) {
        // The full response is shown as hex, so the status comparisons above match whole replies,
        // not just the last two bytes.
        return response == null ? "NO RESPONSE" : toHex(response);
    }

    private static byte[] join(byte[] first, byte[] second) {
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        if (first != null) {
            stream.write(first, 0, first.length);
        }
        if (second != null) {
            stream.write(second, 0, second.length);
        }
        return stream.toByteArray();
    }

    private void progress(Listener listener, int percent, String status) {
        main.post(() -> listener.onProgress(percent, status));
    }

    private void fail(Listener listener, String message) {
        main.post(() -> listener.onError(message));
    }

    private static String cleanError(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? "NFC 传输失败。" : message;
    }

    private static byte[] hex(String value) {
        // Expects an even-length hex string; an odd length makes the last substring call throw.
        byte[] result = new byte[value.length() / 2];
        for (int index = 0; index < value.length(); index += 2) {
            result[index / 2] = (byte) Integer.parseInt(value.substring(index, index + 2), 16);
        }
        return result;
    }

    private static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte value : data) {
            builder.append(String.format(Locale.US, "%02X", value & 0xff));
        }
        return builder.toString();
    }
}
