import com.garnera.auth.AuthService;

/**
 * Example caller: checks each application name given, as an application does as it starts.
 */
public class AppStart {

    public static void main(String[] args) {
        AuthService auth = new AuthService();
        for (String appName : args) {
            System.out.println(appName + ": " + auth.validateAppStart(appName) + ", message: " + auth.getPopupMessage());
        }
    }
}
