/*
 * Maps each ChannelSide ordinal to a case number for switch code: LEFT is 1, RIGHT is 2, and any
 * other side stays 0.
 */
package unnamed;

public final class LeftRightSwitchMap {
  public static final int[] $SwitchMap$unnamed$DialogOptions$Channel = new int[RouteTypes.ChannelSide.values().length];

  static {
    $SwitchMap$unnamed$DialogOptions$Channel[RouteTypes.ChannelSide.LEFT.ordinal()] = 1;
    $SwitchMap$unnamed$DialogOptions$Channel[RouteTypes.ChannelSide.RIGHT.ordinal()] = 2;
  }
}
