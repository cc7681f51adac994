import org.junit.*;

import static org.junit.Assert.assertEquals;

public class AuthenticationTest extends TestApp {
    static final String GET_USER = "/WSUsers/getUser", TOKEN = "/WSUsers/getTokenAuthentication";

    @BeforeClass
    public static void startApp() {
        start(db -> {});
    }

    @Test
    public void basicCredentialsAndLicenceRefusal() {
        assertEquals(401, as(TOKEN, "admin:wrong").status());
        assertEquals(401, as(TOKEN, "nobody:admin").status());
        assertEquals(401, req(TOKEN, null).status());
        var refused = as(TOKEN, "admin:admin");
        assertEquals(403, refused.status());
        var answer = json(refused);
        assertEquals("NO_LICENCE", answer.get("status").asText());
        assertEquals("admin", answer.get("user").get("login").asText());
    }

    @Test
    public void sessionToken() throws Exception {
        String token = login();
        assertEquals("admin", get(GET_USER, token).get("login").asText());
        assertEquals(200, req(GET_USER + "?token=" + token, null).status());
        assertEquals("INVALID_SESSION", body(403, req(GET_USER, "unknown")));
        assertEquals(401, req(GET_USER, null).status());
    }

    @Test
    public void expiredRegistrationIsPurged() throws Exception {
        String token = login();
        context().getHostConfiguration().setClientRegisteredTimeoutInMinutes(-1);
        try {
            assertEquals(403, req(GET_USER, token).status());
        } finally {
            context().getHostConfiguration().setClientRegisteredTimeoutInMinutes(30);
        }
    }
}
