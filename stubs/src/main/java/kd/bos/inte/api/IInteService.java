/* Stand-in for the platform's internationalization service. */
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
    /** The languages enabled for multi-language data. */
    List<EnabledLang> getMultiLangEnabledLang();
}
