/*
 * Callback with one no-argument method; DevicePanel implements it to count completions.
 */
package jp.co.peldarel.wwapp.view.climate;

public interface CompletionListener
{
  public abstract void onComplete();
}
