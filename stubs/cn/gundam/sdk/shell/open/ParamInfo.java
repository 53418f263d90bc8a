// Stand-in for the channel game SDK's game parameters; the stand-in SDK reads none of them.
package cn.gundam.sdk.shell.open;

public class ParamInfo {
    public void setGameId(int gameId) {
    }

    public void setOrientation(UCOrientation orientation) {
    }
}
