package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/** A plain request whose caller wants the connection; the body is read so the call completes. */
class ConnectionRequest extends ApiRequest<byte[]> {
    ConnectionRequest(ConfigApiClient client, String endpoint, String method) {
        super(method, client.settings.resolve(endpoint), null);
    }

    @Override
    byte[] parse(InputStream in) throws IOException {
        return DataUtils.readAll(in);
    }
}
