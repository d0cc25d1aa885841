/*
 * Holds three ordinal-to-case tables for switch code. BleOperationKind BLE_BREAK is 1.
 * ConversationMode QUES is 1 and MEET is 2. ChannelSide PHONE is 1, LEFT is 2 and RIGHT is 3.
 * Unlisted constants stay 0. In LeftRightSwitchMap, LEFT is 1 instead, so each table matches only
 * its own switch.
 */
package unnamed;

public final class MultiSwitchMap {
  public static final int[] $SwitchMap$unnamed$DeviceEvent = new int[BleOperationKind.values().length];
  public static final int[] $SwitchMap$unnamed$DialogOptions$Mode;
  public static final int[] $SwitchMap$unnamed$DialogOptions$Channel;

  static {
    $SwitchMap$unnamed$DeviceEvent[BleOperationKind.BLE_BREAK.ordinal()] = 1;
    $SwitchMap$unnamed$DialogOptions$Mode = new int[RouteTypes.ConversationMode.values().length];
    $SwitchMap$unnamed$DialogOptions$Mode[RouteTypes.ConversationMode.QUES.ordinal()] = 1;
    $SwitchMap$unnamed$DialogOptions$Mode[RouteTypes.ConversationMode.MEET.ordinal()] = 2;
    $SwitchMap$unnamed$DialogOptions$Channel = new int[RouteTypes.ChannelSide.values().length];
    $SwitchMap$unnamed$DialogOptions$Channel[RouteTypes.ChannelSide.PHONE.ordinal()] = 1;
    $SwitchMap$unnamed$DialogOptions$Channel[RouteTypes.ChannelSide.LEFT.ordinal()] = 2;
    $SwitchMap$unnamed$DialogOptions$Channel[RouteTypes.ChannelSide.RIGHT.ordinal()] = 3;
  }
}
