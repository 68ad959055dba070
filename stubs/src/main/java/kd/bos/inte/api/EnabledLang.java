/* Stand-in for the platform's description of a language enabled for multi-language data. */
package kd.bos.inte.api;

public class EnabledLang {
    private final String number;
    private final String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    @Override
    public String toString() {
        return number + " " + name;
    }
}
