package net.zenbebex.example;

import net.zenbebex.http.APIContext;
import net.zenbebex.http.CallerFactory;
import net.zenbebex.http.InternalAPI;
import net.zenbebex.json.JsonObject;
import net.zenbebex.util.BytesUtil;

/**
 * Answers a POST with its JSON body when X-Signature is the HMAC of that body, in compact form,
 * under the key of the caller named in X-Caller; else 401.
 */
public class SignedAPI extends InternalAPI {

    @Override
    protected void doPost(APIContext apiCtx) {
        JsonObject payload = apiCtx.reqPayloadAsJsonObject();
        byte[] data = BytesUtil.fromUTF8String(payload.toString());
        byte[] signature = apiCtx.attrAsBytesArr(InternalAPI.SIGNATURE);

        if (CallerFactory.INSTANCE.get(apiCtx.header("X-Caller")).signature().verify(data, signature)) {
            apiCtx.ok(payload);
        } else {
            apiCtx.unauthorized("HMAC");
        }
    }
}
