/*
 * Part of the stand-in backend (see StubBackend): the logo host (server.md §6.6), drawing a PNG
 * per operator or tenant in the asked size.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;

/**
 * GET /logos/&lt;cloud&gt;/&lt;image&gt;/w_&lt;W&gt;[,h_&lt;H&gt;]/wirelane/wirelane_list_&lt;key&gt;.png for an emp of a
 * point or a tenant key: a W x H (H = W when missing) square in a colour of its own with a dark
 * frame. Other keys answer 404.
 */
final class LogoHandler extends Handler {

    LogoHandler(Store store) {
        super(store);
    }

    @Override
    void serve(Call call) throws IOException, JSONException {
        List<String> rest = call.rest(StubBackend.LOGOS);
        String file = rest.isEmpty() ? "" : rest.get(rest.size() - 1);
        if (!"GET".equals(call.method) || rest.size() < 3 || !file.startsWith("wirelane_list_") || !file.endsWith(".png")) {
            call.status(404);
            return;
        }
        String key = file.substring("wirelane_list_".length(), file.length() - ".png".length());
        if (Store.find(store.tenants, "key", key) == null && Store.find(store.points, "emp", key) == null) {
            call.status(404);
            return;
        }
        int width = 0;
        int height = 0;
        for (String part : rest.get(rest.size() - 3).split(",")) {
            if (part.startsWith("w_")) {
                width = Integer.parseInt(part.substring(2));
            } else if (part.startsWith("h_")) {
                height = Integer.parseInt(part.substring(2));
            }
        }
        if (width <= 0) {
            call.status(404);
            return;
        }
        call.send(200, "image/png", png(width, height > 0 ? height : width, key.hashCode()));
    }

    /**
     * An RGB PNG filled with colour, with a frame of a sixteenth of the width.
     */
    private static byte[] png(int width, int height, int colour) throws IOException {
        int frame = Math.max(1, width / 16);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
        for (int y = 0; y < height; y++) {
            deflater.write(0);
            for (int x = 0; x < width; x++) {
                boolean edge = x < frame || y < frame || x >= width - frame || y >= height - frame;
                deflater.write(edge ? 0x20 : (colour >> 16) & 0xff);
                deflater.write(edge ? 0x20 : (colour >> 8) & 0xff);
                deflater.write(edge ? 0x20 : colour & 0xff);
            }
        }
        deflater.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(header);
        data.writeInt(width);
        data.writeInt(height);
        data.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(body.length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        data.write(type.getBytes("US-ASCII"));
        data.write(body);
        data.writeInt((int) crc.getValue());
    }
}
