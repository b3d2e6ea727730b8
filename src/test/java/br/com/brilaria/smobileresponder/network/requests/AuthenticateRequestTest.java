/*
 * Feeds the body built by AuthenticateRequest straight to the server's Security/Authenticate
 * handler. It checks that the body succeeds unchanged and is denied once a field is added or its
 * versionId is altered.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.ResultCode;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AuthenticateRequestTest extends WithStandIn {
    private static int authenticate(JSONObject body) {
        // Keeps only the numeric result code of the handled call. JSONObject.put returns the same
        // object, so the altered bodies can be built inline.
        return server.getState().handle("Security", "Authenticate", null, body, null).code;
    }

    @Test
    public void theHashIsAcceptedOnlyForTheFieldsItCovers() throws Exception {
        assertEquals(ResultCode.Success.getCode(), authenticate(new AuthenticateRequest().getBody()));
        assertEquals(ResultCode.AccessDenied.getCode(), authenticate(new AuthenticateRequest().getBody().put("nonce", "1")));
        assertEquals(ResultCode.AccessDenied.getCode(), authenticate(new AuthenticateRequest().getBody().put("versionId", "0.28")));
    }
}
