/*
 * Keeps the named regions cut from one shared base texture and hands them out by name or by name
 * prefix. TextureAtlasLoadTask fills it through add, one region per line of its list, and later
 * lookups only read the map. Disposing the atlas also frees the shared texture, so regions taken
 * from it must not be drawn afterwards.
 */
package rs.lib.mp.display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rs.lib.mp.gl.BaseTexture;

/**
 * Named regions (SubTextures) of one GL texture. Frames of an animation share a prefix and are
 * ordered by name ("lightening_01", "lightening_02"...).
 */
public class TextureAtlas {
    private final BaseTexture texture;
    /**
     * Insertion order is kept, so getNames lists regions in the order they were added.
     */
    private final Map<String, SubTexture> regions = new LinkedHashMap<>();

    public TextureAtlas(BaseTexture texture) {
        this.texture = texture;
    }

    public final BaseTexture getBaseTexture() {
        return texture;
    }

    public final SubTexture add(String name, float x, float y, float width, float height) {
        SubTexture t = new SubTexture(texture, x, y, width, height);
        t.name = name;
        // A second region under the same name replaces the first one.
        regions.put(name, t);
        return t;
    }

    /** The region of that name, or null when the atlas lacks it. */
    public final SubTexture getTexture(String name) {
        return regions.get(name);
    }

    /** The same as getTexture(name). */
    public final SubTexture getRegion(String name) {
        return regions.get(name);
    }

    public final List<String> getNames() {
        return new ArrayList<>(regions.keySet());
    }

    /** Every region whose name starts with the prefix, in name order. */
    public final SubTexture[] getTextures(String prefix) {
        List<String> names = new ArrayList<>();
        for (String name : regions.keySet()) {
            if (name.startsWith(prefix)) {
                names.add(name);
            }
        }
        // The sort is by plain string order, so frame numbers need zero padding: "a_10" sorts
        // before "a_2". An empty prefix returns every region.
        Collections.sort(names);
        SubTexture[] result = new SubTexture[names.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = regions.get(names.get(i));
        }
        return result;
    }

    /** The form Java callers of the Kotlin default-argument method use. */
    public static SubTexture[] getTextures(TextureAtlas atlas, String prefix, Object unused, int mask, Object marker) {
        return atlas.getTextures(prefix);
    }

    public final void dispose() {
        regions.clear();
        if (!texture.isDisposed()) {
            texture.dispose();
        }
    }
}
