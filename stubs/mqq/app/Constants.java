// Stand-in for the host app's constants: the keys of its saved properties.
package mqq.app;

public class Constants {

    public enum PropertiesKey {
        nickName
    }
}
