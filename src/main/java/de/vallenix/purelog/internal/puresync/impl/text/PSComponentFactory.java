/*
 * Declares the conversions between the PS text types and native objects: creating components,
 * wrapping and unwrapping native components, an empty style, resource locations, and click and
 * hover events. Native values are typed as Object, so callers must cast them.
 */
package de.vallenix.purelog.internal.puresync.impl.text;

import de.vallenix.purelog.internal.puresync.SyncResult;
import de.vallenix.purelog.internal.puresync.resource.PSResource;
import de.vallenix.purelog.internal.puresync.text.PSClickEvent;
import de.vallenix.purelog.internal.puresync.text.PSComponent;
import de.vallenix.purelog.internal.puresync.text.PSHoverEvent;
import de.vallenix.purelog.internal.puresync.text.PSStyle;

/** Factory fuer textbezogene Surfaces. */
public interface PSComponentFactory {
    PSComponent createEmpty();
    PSComponent createLiteral(String text);
    PSComponent createTranslatable(String key, Object... args);
    PSComponent fromNative(Object nativeComponent);
    Object toNative(PSComponent component);
    PSStyle emptyStyle();
    PSResource resource(String namespace, String path);
    /**
     * Event conversions return a SyncResult, so a failed conversion can carry a message instead of
     * a bare value.
     */
    SyncResult<Object> clickEventToNative(PSClickEvent event);
    SyncResult<Object> hoverEventToNative(PSHoverEvent event);
}
