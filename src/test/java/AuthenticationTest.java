import com.fasterxml.jackson.databind.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static play.test.Helpers.contentAsString;

public class AuthenticationTest extends TestApp {

    @BeforeClass
    public static void startApp() {
        start(db -> {
        });
    }

    private static Result tokenRequest(String pCredentials) {
        return Helpers.route(app, new Http.RequestBuilder().uri("/WSUsers/getTokenAuthentication").header("Host", "localhost")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pCredentials.getBytes())));
    }

    @Test
    public void basicCredentialsAndLicenceRefusal() {
        assertEquals(401, tokenRequest("admin:wrong").status());
        assertEquals(401, tokenRequest("nobody:admin").status());
        assertEquals(401, call("GET", "/WSUsers/getTokenAuthentication", null, null).status());
        Result refused = tokenRequest("admin:admin");
        assertEquals(403, refused.status());
        JsonNode answer = Json.parse(contentAsString(refused));
        assertEquals("NO_LICENCE", answer.get("status").asText());
        assertEquals("admin", answer.get("user").get("login").asText());
    }

    @Test
    public void sessionToken() throws Exception {
        String token = login();
        assertEquals("admin", Json.parse(contentAsString(call("GET", "/WSUsers/getUser", token, null))).get("login").asText());
        assertEquals(200, call("GET", "/WSUsers/getUser?token=" + token, null, null).status());
        Result unknown = call("GET", "/WSUsers/getUser", "unknown", null);
        assertEquals(403, unknown.status());
        assertEquals("INVALID_SESSION", contentAsString(unknown));
        assertEquals(401, call("GET", "/WSUsers/getUser", null, null).status());
    }

    @Test
    public void expiredRegistrationIsPurged() throws Exception {
        String token = login();
        context().getHostConfiguration().setClientRegisteredTimeoutInMinutes(-1);
        try {
            assertEquals(403, call("GET", "/WSUsers/getUser", token, null).status());
        } finally {
            context().getHostConfiguration().setClientRegisteredTimeoutInMinutes(30);
        }
    }
}
