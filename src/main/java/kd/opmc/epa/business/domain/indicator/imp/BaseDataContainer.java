/*
 * Cache of the base data records that the import looked up by number or name (indicator types,
 * score intervals, ...), by base data entity and lookup text. One container lives for the whole
 * import, so each distinct value is looked up once however many rows carry it; lookups that found
 * nothing are remembered too. Used from several threads at once.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础资料缓存
 */
public class BaseDataContainer {

    private final Map<String, Map<String, Optional<DynamicObject>>> baseData = new ConcurrentHashMap<>(8);

    /**
     * Returns the cached record of the entity for the lookup text, asking the loader only the first
     * time the text is seen; null when the loader found nothing.
     */
    public DynamicObject get(String entity, String text, Function<String, DynamicObject> loader) {
        return baseData.computeIfAbsent(entity, key -> new ConcurrentHashMap<>(16))
                .computeIfAbsent(text, key -> Optional.ofNullable(loader.apply(key)))
                .orElse(null);
    }
}
