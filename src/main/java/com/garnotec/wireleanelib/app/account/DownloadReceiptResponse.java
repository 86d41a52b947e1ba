package com.garnotec.wireleanelib.app.account;

import java.io.File;

/**
 * An {@code EMCServiceResponse} for a {@code DownloadReceiptRequest} to successfully download a
 * file from the Receipt API
 */
public final class DownloadReceiptResponse extends AccountServiceResponse {
    public final File file;

    /**
     * The downloaded file is produced only inside this package.
     */
    DownloadReceiptResponse(File file) {
        this.file = file;
    }
}
