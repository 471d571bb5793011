package rs.lib.mp;

/** A closed interval of floats, from {@link #start} to {@link #end}. */
public class FloatRange {

    public float start;
    public float end;

    public FloatRange(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }

    public float min() {
        return Math.min(start, end);
    }

    public float max() {
        return Math.max(start, end);
    }

    public void set(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public float length() {
        return end - start;
    }

    public boolean contains(float value) {
        return value >= min() && value <= max();
    }

    /** A uniformly random value inside the range. */
    public float random() {
        return start + (float) Math.random() * (end - start);
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
