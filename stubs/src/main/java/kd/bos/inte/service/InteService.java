/*
 * Stand-in for the platform's internationalization service, on records in the store: the
 * enabled languages are the bos_language records ("number" such as "zh_CN", "name") whose
 * "enable" is set, in id order.
 */
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class InteService implements IInteService {
    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> result = new ArrayList<>();
        for (DynamicObject language : DataStore.get().load("bos_language",
                new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)}, "id", -1)) {
            result.add(new EnabledLang(language.getString("number"), language.getString("name")));
        }
        return result;
    }
}
