package ZalteTra.util;

import ZalteTra.colorcorrector.BlueChannel;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/**
 * Holds one three-slice float stack per input slice: slice 1 is L, slice 2 is Br, slice 3 is Rr.
 */
public class LBR 
{
  private ImageStack[] lbr;
  private int w;
  private int h;
  private int size;
  private int sliceIdx = 0;
  private final int nSlices;
  private boolean normalize;
  private float[] L;
  private float[] Rr;
  private float[] Br;
  
  public LBR(ImagePlus img, boolean inventBlue)
  {
    this(img, inventBlue, false);
  }
  
  public LBR(ImagePlus img, boolean inventBlue, boolean normalize)
  {
    this.normalize = normalize;
    this.w = img.getWidth();
    this.h = img.getHeight();
    this.size = w*h;

    this.nSlices = img.getImageStackSize();

    lbr = new ImageStack[nSlices];

    for(int slice = 0; slice < nSlices; slice++)
    {
      // ImagePlus slices are 1-based. This call selects the slice without redrawing the display.
      img.setSliceWithoutUpdate(slice + 1);
      // Only RGB images are accepted; any other processor type makes this cast throw.
      ColorProcessor ip = (ColorProcessor) img.getProcessor();

      lbr[slice] = new ImageStack(w, h);
      convertor(ip, inventBlue);

      // The add order fixes the slice indices that getRGBSlice and getRGBarray read: 1 is L, 2 is
      // Br, 3 is Rr.
      lbr[slice].addSlice("L", L);
      lbr[slice].addSlice("Br", Br);
      lbr[slice].addSlice("Rr", Rr);
    }
  }

  public LBR(ImageProcessor ip, boolean inventBlue, boolean normalize)
  {
    lbr = new ImageStack[1];
    this.normalize = normalize;

    nSlices = 1;
    this.w = ip.getWidth();
    this.h = ip.getHeight();
    this.size = w*h;

    lbr[0] = new ImageStack(w, h);
    convertor((ColorProcessor) ip, inventBlue);

    lbr[0].addSlice("L", L);
    lbr[0].addSlice("Br", Br);
    lbr[0].addSlice("Rr", Rr);
  }
  
  /**
   * Decompose the RGB values of image into simpler components defined as 
   * L : brightness (luminance)
   * BR: Blue ratio B/(R+G+B)
   * RR: Red ratio R/(R+G+B)
   * @param ip input image
   * @param inventBlue set to true if the blue channel is missing or modified
   */
  private void convertor(ColorProcessor ip, boolean inventBlue)
  {
    boolean takeGreen = false;
    byte[] R, G, B;
    R = new byte[size];
    G =  new byte[size];
    B =  new byte[size];
    
    // New arrays are allocated on every call, so each stack keeps its own pixel data and the next
    // slice does not overwrite it.
    L = new float[size];
    Rr = new float[size];
    Br = new float[size];
    
    if(inventBlue)
    {
      BlueChannel blue = new BlueChannel(ip);
      takeGreen = blue.isMissing();
      
      B = (byte[]) blue.getBlueProcessor().getPixels();
    }
    
    double r, g, b, l;
    // Split each pixel into luminance and channel ratios
    if(takeGreen)
    {
      R = (byte[]) ip.getChannel(1);
      G = (byte[]) ip.getChannel(2);
    
      for(int i = 0; i < size; i++)
      {
        r = R[i]&0xFF;
        g = G[i]&0xFF;
        // Green is counted twice and stands in for blue. For example, r=100 and g=50 give l=200,
        // Rr=0.5 and Br=0.25. Rebuilding the colour returns r=100, b=50 and g=200-100-50=50.
        l = (r + 2*g);

        b = g/l;
        r /= l;

        // A black pixel gives l=0, so both ratios come out as NaN (0/0).
        L[i] = normalize ? (float) (l/255.0) : (float) l;
        Rr[i] = (float) (r);
        Br[i] = (float) (b);
      }
    }
    else
    {
      R = (byte[]) ip.getChannel(1);
      G = (byte[]) ip.getChannel(2);

      if(!inventBlue)
        B = (byte[]) ip.getChannel(3);

      for(int i = 0; i < size; i++)
      {
        r = R[i]&0xFF;
        g = G[i]&0xFF;
        b = B[i]&0xFF;

        // For example, r=60, g=90 and b=150 give l=300, Rr=0.2 and Br=0.5. With normalize set, L
        // is 300/255, about 1.176.
        l = (r + g + b);

        b /= l;
        r /= l;

        L[i] = normalize ? (float) (l/255.0) : (float) l;
        Rr[i] = (float) (r);
        Br[i] = (float) (b);
      }
    }
  }

  /**
   * Get the currently selected slice
   * @return image stack of L_Br_Rr components
   */
  public ImageStack getCurrentSlice()
  {
    return getSlice(sliceIdx);
  }

  /**
   * Get the total number of slices stored
   * @return total stack size
   */
  public int getNSlices()
  {
    return lbr.length;
  }

  /**
   * Get a specific stack
   * @param idx index of interest
   * @return L_Br_Rr image stack
   */
  public ImageStack getSlice(int idx)
  {
    return lbr[idx];
  }

  /**
   * Move the currently selected slice
   * @param idx stack to be selected
   */
  public void setSliceIdx(int idx)
  {
    sliceIdx = idx < nSlices ? idx : nSlices - 1;
  }

  /**
   * Replace the current slice with the passed ImageStack
   * @param stack new image stack
   */
  public void setSlice(ImageStack stack)
  {
    lbr[sliceIdx] = stack;
  }

  /**
   * Get a RGB image processor constructed from L_Br_Rr components
   * @return RGB image processor
   */
  public ImageProcessor getRGBSlice()
  {
    byte[] R, G, B;
    R = new byte[size];
    G =  new byte[size];
    B =  new byte[size];

    float[] L = (float[]) lbr[sliceIdx].getPixels(1);
    float[] Br = (float[]) lbr[sliceIdx].getPixels(2);
    float[] Rr = (float[]) lbr[sliceIdx].getPixels(3);

    double r, b;

    // Multiplying each ratio by L gives the channel back, and green is whatever remains of L. For
    // example, L=1.176 and Rr=0.2 give 0.235, which times 255 rounds to 60.
    for(int i = 0; i < size; i++)
    {
      r = Rr[i]*L[i];
      b = Br[i]*L[i];

      // The *255 scaling returns 0..255 values only for stacks built with normalize set. With raw
      // L, the &255 keeps just the low eight bits.
      R[i] = (byte) (Math.round(r*255)&255);

      B[i] = (byte) (Math.round((b*255))&255);

      G[i] = (byte) (Math.round((L[i]-r-b)*255)&255);
    }

    ColorProcessor ip = new ColorProcessor(w,h);

    ip.setRGB(R, G, B);

    return ip;
  }

  /**
   * Converts the L_Br_Rr components to a RGB ImagePlus object
   * @return RGB ImagePlus
   */
  public ImagePlus getRGBimg()
  {
    return(new ImagePlus("RGB", getRGBSlice()));
  }

  /**
   * Converts the L_Br_Rr components to a RGB array of double[3][size] format
   * @return RGB array
   */
  public double[][] getRGBarray()
  {
    double[][] rgb = new double[3][size];

    float[] L = (float[]) lbr[sliceIdx].getPixels(1);
    float[] Br = (float[]) lbr[sliceIdx].getPixels(2);
    float[] Rr = (float[]) lbr[sliceIdx].getPixels(3);

    double r, b;

    // These values are left in L units and are not scaled to 0..255.
    for(int i = 0; i < size; i++)
    {
      r = Rr[i] * L[i];
      b = Br[i] * L[i];
      rgb[0][i] = r;
      rgb[1][i] = L[i] - r - b;
      rgb[2][i] = b;
    }

    return rgb;
  }

  /**
   * Get the width in pixels
   * @return image width
   */
  public int getWidth()
  {
    return lbr[0].getWidth();
  }

  /**
   * Get the height in pixels
   * @return image height
   */
  public int getHeight()
  {
    return lbr[0].getHeight();
  }
}
