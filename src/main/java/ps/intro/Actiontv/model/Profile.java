/*
 * Plain data holder with public fields and only an empty constructor, so callers set every field
 * directly.
 */
package ps.intro.Actiontv.model;

/**
 * A local user profile. code, username and password are the activation code and the activation
 * username and password sent to the panel; profilePassword is the profile's own password.
 */
public class Profile {
    public int id, type;
    public String name, avatar, code, username, password, profilePassword;

    public Profile() {
    }
}
