/*
 * Maps each ConversationMode ordinal to a case number for switch code: QUES is 1, MEET is 2, and
 * other modes stay 0.
 */
package unnamed;

public final class BranchSwitchMap {
  public static final int[] $SwitchMap$unnamed$DialogOptions$Mode = new int[RouteTypes.ConversationMode.values().length];

  static {
    $SwitchMap$unnamed$DialogOptions$Mode[RouteTypes.ConversationMode.QUES.ordinal()] = 1;
    $SwitchMap$unnamed$DialogOptions$Mode[RouteTypes.ConversationMode.MEET.ordinal()] = 2;
  }
}
