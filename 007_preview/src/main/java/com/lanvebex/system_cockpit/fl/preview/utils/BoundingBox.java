/*
 * Represents an axis-aligned box by its min and max Vector2D corners, with constructors from
 * floats, vectors or another box, and derives its size and center from those corners.
 */
package com.lanvebex.system_cockpit.fl.preview.utils;

public class BoundingBox
{
    /**
     * Both corners are public and mutable, so callers may replace or change either one directly;
     * nothing here keeps min below max.
     */
    public Vector2D min, max;

    public BoundingBox()
    {
        this(0, 0, 0, 0);
    }

    public BoundingBox(float minX, float minY, float maxX, float maxY)
    {
        this(new Vector2D(minX, minY), new Vector2D(maxX, maxY));
    }

    public BoundingBox(Vector2D min, Vector2D max)
    {
        this.min = min;
        this.max = max;
    }

    public BoundingBox(BoundingBox boundingBox)
    {
        this(boundingBox.min.clone(), boundingBox.max.clone());
    }

    public BoundingBox clone()
    {
        return new BoundingBox(this);
    }

    public Vector2D computeSize()
    {
        return max.clone().sub(min);
    }

    public Vector2D computeCenter()
    {
        return max.clone().sub(min).div(2f).add(min);
    }
}
