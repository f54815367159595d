/*
 * Holds the drawing attributes of a node: color, border, anchor, size, corner radii, font and
 * per-child styles. Copies share the border and the radius array, but get a new Font and
 * recursively cloned child styles.
 */
package com.lanvebex.system_cockpit.fl.preview.model;

public class Style {

  public enum Anchor {
    BOTTOM, TOP, LEFT, RIGHT
  }

  public static class Border {
    public int color;
    public float thickness;
    public int type;

    public Border(int color, float thickness, int type) {
      this.color = color;
      this.thickness = thickness;
      this.type = type;
    }
  }

  public static class Font {
    public String family;
    public int color;
    public float size;

    public Font(String family, int color, float size) {
      this.family = family;
      this.color = color;
      this.size = size;
    }
  }

  public int color;
  public Border border;
  public Anchor anchor;
  public float width;
  public float height;
  public float[] radius;
  public Font font;
  public Style[] children;

  public Style() {
  }

  /**
   * border and radius are shared with rhs, so changing them through the copy also changes the
   * original.
   */
  public Style(Style rhs) {
    color = rhs.color;
    border = rhs.border;
    anchor = rhs.anchor;
    width = rhs.width;
    height = rhs.height;
    radius = rhs.radius;
    font = rhs.font != null ? new Font(rhs.font.family, rhs.font.color, rhs.font.size) : null;
    // An empty children array is not copied, so the copy ends up with null children rather than an
    // empty array.
    if (rhs.children != null && rhs.children.length > 0) {
      children = new Style[rhs.children.length];
      for (int idx = 0; idx < rhs.children.length; ++idx) {
        children[idx] = rhs.children[idx].clone();
      }
    }
  }

  public Style clone() {
    return new Style(this);
  }

}
