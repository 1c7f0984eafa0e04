/*
 * Mutable holder of a single float in the public field val.
 */
package clustering;

class MyFloat { public float val;
  public MyFloat(float f){val = f;}}
