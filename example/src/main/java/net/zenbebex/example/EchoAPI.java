package net.zenbebex.example;

import net.zenbebex.http.APIContext;
import net.zenbebex.http.AppAPI;

/**
 * Answers a POST with the JSON object that was posted.
 */
public class EchoAPI extends AppAPI {

    @Override
    protected void doPost(APIContext apiCtx) {
        apiCtx.ok(apiCtx.reqPayloadAsJsonObject());
    }
}
