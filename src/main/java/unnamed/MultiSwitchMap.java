package unnamed;

public final class MultiSwitchMap {
  /**
   * Indexed by enum ordinal. BLE_BREAK gives 1, and all other events stay 0.
   */
  public static final int[] $SwitchMap$unnamed$DeviceEvent = new int[DeviceEvent.values().length];
  public static final int[] $SwitchMap$unnamed$DialogOptions$Mode;
  public static final int[] $SwitchMap$unnamed$DialogOptions$Channel;

  static {
    $SwitchMap$unnamed$DeviceEvent[DeviceEvent.BLE_BREAK.ordinal()] = 1;
    // Mode and Channel tables follow the same rule. Unlisted constants stay 0, so they match no
    // numbered case.
    $SwitchMap$unnamed$DialogOptions$Mode = new int[DialogOptions.Mode.values().length];
    $SwitchMap$unnamed$DialogOptions$Mode[DialogOptions.Mode.QUES.ordinal()] = 1;
    $SwitchMap$unnamed$DialogOptions$Mode[DialogOptions.Mode.MEET.ordinal()] = 2;
    $SwitchMap$unnamed$DialogOptions$Channel = new int[DialogOptions.Channel.values().length];
    $SwitchMap$unnamed$DialogOptions$Channel[DialogOptions.Channel.PHONE.ordinal()] = 1;
    $SwitchMap$unnamed$DialogOptions$Channel[DialogOptions.Channel.LEFT.ordinal()] = 2;
    $SwitchMap$unnamed$DialogOptions$Channel[DialogOptions.Channel.RIGHT.ordinal()] = 3;
  }
}
