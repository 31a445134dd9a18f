/*
 * Immutable value describing one instant update or declared winner. The package-private
 * constructor sets every field once, and public getters expose them. isInstantUpdate and isWinner
 * each compare the type with one constant, so both are false for any other type or for null.
 */
package com.apptimize;

import java.util.Map;

/** What the app is told about an instant update or a declared winner it receives. */
public class ApptimizeInstantUpdateOrWinnerInfo {
    private final ResultType type;
    private final Object instantUpdateValue;
    private final String instantUpdateName;
    private final Object winnerValue;
    private final String winnerName;
    private final int count;
    /**
     * The map is stored as passed and not copied, so changes the caller makes later show through
     * getMeta.
     */
    private final Map<String, Object> meta;
    private final String userId;
    private final String environmentKey;

    /**
     * Only SDK code can create this, since the constructor is package-private; the app only reads
     * it.
     */
    ApptimizeInstantUpdateOrWinnerInfo(ResultType type, Object instantUpdateValue, String instantUpdateName, Object winnerValue, String winnerName,
            int count, Map<String, Object> meta, String userId, String environmentKey) {
        this.type = type;
        this.instantUpdateValue = instantUpdateValue;
        this.instantUpdateName = instantUpdateName;
        this.winnerValue = winnerValue;
        this.winnerName = winnerName;
        this.count = count;
        this.meta = meta;
        this.userId = userId;
        this.environmentKey = environmentKey;
    }

    public ResultType getType() { return type; }
    public boolean isInstantUpdate() { return type == ResultType.INSTANT_UPDATE; }
    public boolean isWinner() { return type == ResultType.WINNER; }
    public Object getInstantUpdateValue() { return instantUpdateValue; }
    public String getInstantUpdateName() { return instantUpdateName; }
    public Object getWinnerValue() { return winnerValue; }
    public String getWinnerName() { return winnerName; }
    public int getCount() { return count; }
    public Map<String, Object> getMeta() { return meta; }
    public String getUserId() { return userId; }
    public String getEnvironmentKey() { return environmentKey; }
}
