/*
 * Holds a parsed sprite-tree library and builds display objects from it. read() parses the stream
 * into a Parsed holder of regions and node trees, create() joins that with a loaded texture into
 * the library, and buildDob() and its aliases walk a symbol's Node tree to make new
 * DisplayContainer, Sprite and MovieClip objects. The Node trees are kept and shared by every
 * build, while each build yields new display objects. Regions and clip frames are looked up in the
 * atlas only when a symbol is built.
 */
package rs.lib.mp.display;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rs.lib.mp.gl.BaseTexture;

/**
 * A sprite-tree library: named symbols, each a tree of display objects (containers, images and
 * frame clips) drawn from regions of one texture atlas. {@link #buildDob(String)} builds a fresh
 * display tree of a symbol each time it is called.
 * <p>
 * Its file ({@code <name>.bin}, big-endian) holds: the int {@link #MAGIC} and the int version;
 * the atlas regions (int count, then name, x, y, width, height); the symbols (int count, then
 * each symbol's name and root node). A node is: byte kind ({@link #KIND_CONTAINER},
 * {@link #KIND_IMAGE}, {@link #KIND_CLIP}), name, x, y, scaleX, scaleY, rotation, alpha, pivotX,
 * pivotY; then for a container its int child count and child nodes, for an image its region name,
 * for a clip the name prefix of its frame regions. Strings are in modified UTF-8 (writeUTF). The
 * atlas image is {@code <name>.png} beside the file.
 */
public final class AlroVio {
    /**
     * Compared with the first int of the stream before anything else is read.
     */
    public static final int MAGIC = 0x414C5256;
    public static final int KIND_CONTAINER = 0;
    public static final int KIND_IMAGE = 1;
    public static final int KIND_CLIP = 2;

    /**
     * The parsed form of one node: region holds an image's region name or a clip's frame-name
     * prefix, and children is filled only for containers.
     */
    private static final class Node {
        int kind;
        String name;
        float x, y, scaleX, scaleY, rotation, alpha, pivotX, pivotY;
        String region;
        final List<Node> children = new ArrayList<>();
    }

    private final TextureAtlas atlas;
    /**
     * Keyed by symbol name; a name repeated in the file keeps the later tree, because read() puts
     * each entry in turn.
     */
    private final Map<String, Node> symbols;

    private AlroVio(TextureAtlas atlas, Map<String, Node> symbols) {
        this.atlas = atlas;
        this.symbols = symbols;
    }

    public TextureAtlas getAtlas() {
        return atlas;
    }

    public boolean hasSymbol(String name) {
        return symbols.containsKey(name);
    }

    /** A new display tree of the symbol, or null when the library has no such symbol. */
    public DisplayObject buildDob(String symbolName) {
        // An unknown name returns null here; require() turns that into an exception.
        Node node = symbols.get(symbolName);
        return node == null ? null : build(node);
    }

    /** The same as {@link #buildDob(String)}, under the names other callers use. */
    public DisplayObject build(String symbolName) {
        return buildDob(symbolName);
    }

    public DisplayObject buildDisplayObject(String symbolName) {
        return buildDob(symbolName);
    }

    /** The same as {@link #buildDob(String)}. */
    public DisplayObject buildDobForKey(String symbolName) {
        return buildDob(symbolName);
    }

    public DisplayObject create(String symbolName) {
        return buildDob(symbolName);
    }

    /** A new display tree of the symbol; fails when the library has no such symbol. */
    public DisplayObject require(String symbolName) {
        DisplayObject dob = buildDob(symbolName);
        if (dob == null) {
            throw new IllegalStateException("AlroVio symbol not found: " + symbolName);
        }
        return dob;
    }

    /** The first descendant of that name (depth first), or null. */
    public DisplayObject findChild(DisplayContainer container, String name) {
        // Every direct child is compared before any container is searched, so a direct child wins
        // over a same-named deeper object under an earlier sibling; a null name throws on equals.
        for (DisplayObject child : container.getChildren()) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        for (DisplayObject child : container.getChildren()) {
            if (child instanceof DisplayContainer) {
                DisplayObject found = findChild((DisplayContainer) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The atlas regions whose names start with the prefix, in name order. */
    public SubTexture[] findSubTextures(String prefix) {
        return atlas.getTextures(prefix);
    }

    /**
     * Afterwards buildDob() returns null for every name, since the symbol map is empty.
     */
    public void dispose() {
        symbols.clear();
        atlas.dispose();
    }

    private DisplayObject build(Node node) {
        DisplayObject dob;
        // Only the three kinds reach here, because readNode() rejects any other, so the final
        // branch serves clips.
        if (node.kind == KIND_CONTAINER) {
            DisplayContainer container = new DisplayContainer();
            for (Node child : node.children) {
                // Children are built and added in file order, so the last one in the file is drawn
                // on top.
                container.addChild(build(child));
            }
            dob = container;
        } else if (node.kind == KIND_IMAGE) {
            dob = new Sprite(region(node.region));
        } else {
            // A clip's frames are the atlas regions whose names start with the stored prefix;
            // finding none fails the whole build.
            SubTexture[] frames = atlas.getTextures(node.region);
            if (frames.length == 0) {
                throw new IllegalStateException("AlroVio clip without frames: " + node.region);
            }
            dob = new MovieClip(frames);
        }
        // The common properties are applied after the subtree is built, in the same way for all
        // three kinds.
        dob.setName(node.name);
        dob.setX(node.x);
        dob.setY(node.y);
        dob.setScaleX(node.scaleX);
        dob.setScaleY(node.scaleY);
        dob.setRotation(node.rotation);
        dob.setAlpha(node.alpha);
        dob.setPivotX(node.pivotX);
        dob.setPivotY(node.pivotY);
        return dob;
    }

    /**
     * A missing region surfaces when a symbol is built, not when the library loads.
     */
    private SubTexture region(String name) {
        SubTexture t = atlas.getTexture(name);
        if (t == null) {
            throw new IllegalStateException("AlroVio region not found: " + name);
        }
        return t;
    }

    /** A library file read, before its atlas image becomes a texture. */
    static final class Parsed {
        /**
         * Parallel to regionRects: entry i of both lists describes one region.
         */
        final List<String> regionNames = new ArrayList<>();
        final List<float[]> regionRects = new ArrayList<>();
        final Map<String, Node> symbols = new LinkedHashMap<>();
    }

    static Parsed read(DataInputStream in, int version) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("not an AlroVio file");
        }
        int fileVersion = in.readInt();
        if (fileVersion != version) {
            throw new IOException("AlroVio version " + fileVersion + ", expected " + version);
        }
        Parsed p = new Parsed();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            p.regionNames.add(in.readUTF());
            // Java evaluates array initialisers left to right, so the four floats land as x, y,
            // width and height in file order.
            p.regionRects.add(new float[]{in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()});
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            String name = in.readUTF();
            // Each symbol's root starts at depth 0.
            p.symbols.put(name, readNode(in, 0));
        }
        return p;
    }

    /** The library over the atlas texture made from the file's image. */
    static AlroVio create(Parsed p, BaseTexture texture) {
        TextureAtlas atlas = new TextureAtlas(texture);
        for (int i = 0; i < p.regionNames.size(); i++) {
            float[] r = p.regionRects.get(i);
            // Regions are added in file order, each with the rectangle read for it.
            atlas.add(p.regionNames.get(i), r[0], r[1], r[2], r[3]);
        }
        return new AlroVio(atlas, p.symbols);
    }

    private static Node readNode(DataInputStream in, int depth) throws IOException {
        // Depth 0 is a root, so trees of up to 65 levels load; a deeper node ends reading with an
        // IOException instead of recursing further.
        if (depth > 64) {
            throw new IOException("AlroVio tree too deep");
        }
        Node node = new Node();
        // The kind byte is read signed and is only matched against the three kind constants.
        node.kind = in.readByte();
        node.name = in.readUTF();
        node.x = in.readFloat();
        node.y = in.readFloat();
        node.scaleX = in.readFloat();
        node.scaleY = in.readFloat();
        node.rotation = in.readFloat();
        node.alpha = in.readFloat();
        node.pivotX = in.readFloat();
        node.pivotY = in.readFloat();
        if (node.kind == KIND_CONTAINER) {
            // A zero or negative count gives a container without children.
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                node.children.add(readNode(in, depth + 1));
            }
        } else if (node.kind == KIND_IMAGE || node.kind == KIND_CLIP) {
            node.region = in.readUTF();
        } else {
            throw new IOException("bad AlroVio node kind " + node.kind);
        }
        return node;
    }
}
