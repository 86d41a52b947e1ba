/*
 * Part of the stand-in backend (see StubBackend): the receipt calls (server.md §10), writing each
 * receipt as a one-page PDF.
 */
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Below /api/v1/receipts, for the logged-in user: GET (pages, newest first) and GET id/&lt;id&gt;
 * (application/pdf).
 */
final class ReceiptHandler extends Handler {

    ReceiptHandler(Store store) {
        super(store);
    }

    @Override
    void serve(Call call) throws IOException, JSONException {
        JSONObject user = call.user();
        if (user == null) {
            call.status(401);
            return;
        }
        if (!"GET".equals(call.method)) {
            call.status(405);
            return;
        }
        List<JSONObject> mine = Store.owned(store.receipts, user.getString("account_id"));
        List<String> rest = call.rest(StubBackend.RECEIPTS);
        if (rest.isEmpty()) {
            Store.sortByDate(mine, "date", "asc".equals(call.param("order_direction")));
            call.page(mine, "page");
        } else if (rest.size() == 2 && StubBackend.RECEIPTS_ID.equals(rest.get(0))) {
            JSONObject receipt = Store.find(mine, "id", rest.get(1));
            if (receipt == null) {
                call.status(404);
                return;
            }
            call.send(200, "application/pdf", pdf(receipt, user));
        } else {
            call.status(404);
        }
    }

    /**
     * A PDF 1.4 file with one A4 page listing the receipt, with the cross-reference table the
     * format asks for.
     */
    private static byte[] pdf(JSONObject receipt, JSONObject user) throws JSONException {
        List<String> lines = new ArrayList<>();
        lines.add("Receipt " + receipt.getString("id"));
        lines.add("Customer: " + user.optString("account_id") + " " + user.optString("email"));
        lines.add("Date: " + receipt.optString("date"));
        lines.add("Type: " + receipt.optString("type"));
        lines.add("Payment: " + receipt.optString("payment_method_type"));
        lines.add(String.format(Locale.US, "Amount: %.2f %s", receipt.optDouble("price"), receipt.optString("currency")));
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 72 770 Td 20 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"
        };
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
