/**
 * Texts of the help page: the keys of the world.
 */
public final class TextData {
    /**
     * Each entry names a key, then its action after the full-width colon.
     */
    public static final String[] labels = {
        "方向键：行走",
        "确认键：遇敌战斗",
        "数字9：挑战首领",
        "数字0：飞行",
        "飞行中确认：降落",
        "左软键：队伍菜单",
        "数字1：商店购买",
        "数字3：商店出售",
        "数字7：存档点",
        "星号键：药草",
        "井号键：队员加入或离开",
        "右软键：返回"
    };
}
