/*
 * Checks token authentication through two web-service routes, using TestApp helpers on an
 * application started with an unchanged database. Basic credentials on the token route are refused
 * with 401 when wrong or absent, and with 403 plus a NO_LICENCE answer when right. A token from
 * login is then used on the user route, either as sent by the helpers or as a query parameter.
 */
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
        expect(401, as(TOKEN, "admin:wrong"));
        expect(401, as(TOKEN, "nobody:admin"));
        expect(401, req(TOKEN, null));
        // Right credentials still get 403 because no licence is present, but the body still names
        // the user.
        var refused = as(TOKEN, "admin:admin");
        expect(403, refused);
        var answer = json(refused);
        assertEquals("NO_LICENCE", answer.get("status").asText());
        assertEquals("admin", answer.get("user").get("login").asText());
    }

    @Test
    public void sessionToken() throws Exception {
        String token = login();
        assertEquals("admin", get(GET_USER, token).get("login").asText());
        expect(200, req(GET_USER + "?token=" + token, null));
        // An unknown token is refused with 403 and INVALID_SESSION, while no token at all gets
        // 401.
        assertEquals("INVALID_SESSION", body(403, req(GET_USER, "unknown")));
        expect(401, req(GET_USER, null));
    }

    @Test
    public void expiredRegistrationIsPurged() throws Exception {
        String token = login();
        // A negative timeout makes the registration just made count as expired. The finally block
        // sets it back to 30 so later tests keep their sessions.
        context().getHostConfiguration().setClientRegisteredTimeoutInMinutes(-1);
        try {
            expect(403, req(GET_USER, token));
        } finally {
            context().getHostConfiguration().setClientRegisteredTimeoutInMinutes(30);
        }
    }
}
