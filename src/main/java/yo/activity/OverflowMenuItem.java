/*
 * A plain holder for one overflow menu entry: id and type are fixed when it is made, while the
 * texts, emoji, icon and tint flag can be set afterwards.
 */
package yo.activity;

/**
 * One entry of the overflow menu. type: 0 plain, 1 separator, 2 ad, 3 call to action; iconRes
 * -1 for none (an emoji may stand instead).
 */
class OverflowMenuItem {
    public final int id;
    public final int type;
    public CharSequence title;
    public CharSequence summary;
    public String emoji;
    public int iconRes = -1;
    public boolean noTint;

    public OverflowMenuItem(int id, int type, CharSequence title) {
        this.id = id;
        this.type = type;
        this.title = title;
    }
}
