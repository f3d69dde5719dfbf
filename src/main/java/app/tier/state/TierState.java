/*
 * Singleton holding the account's tier data: a key from the server with its sync time and derived
 * checksum, plus tier code, level, expiry, slot count, renewal state and balance. Query methods
 * combine tier codes (17 to 23 for Premium 1 to 7, 255 for VIP) with expiry checked against
 * ServerClock to give limits, intervals, durations and names. Once a stored key is more than 23
 * hours old, each getInstance call sends a 13-byte UDP packet, until storeKey or
 * TierStateManager.setPayload refreshes lastSyncTime. All methods lock the instance, and
 * TierStateManager writes fields under the same lock.
 */
package app.tier.state;

import android.content.Context;

import app.codec.MapUtils;
import app.device.packet.UdpClient;
import app.util.ServerClock;

import com.privevex.R;

import settings.PreferenceStore;

public class TierState {
    public static TierState instance;

    /**
     * Null means no tier data; getInstance copies 12 bytes from offset 0, so a non-null key needs
     * at least 12 bytes.
     */
    public byte[] key = null;
    public long lastSyncTime = 0L;
    /**
     * Computed by MapUtils.readUnsignedIntOr from offset 0 of the key and copied to
     * PreferenceStore.userId.
     */
    public long checksum = 0L;

    public int tier = 0;
    /**
     * -1 when unknown; 0 adds the trial suffix in getTierDisplayName and counts as expired in
     * isExpired.
     */
    public int tierLevel = -1;

    public long expiry = 0;
    public int slots = 0;

    /**
     * -1 until setRenewEnabled writes 0 or 1; hasRenewal only tests whether it was ever written.
     */
    public byte renewState = -1;
    public double balance = 0.0;

    public static synchronized TierState getInstance() {
        if(instance == null) {
            instance = new TierState();
        }

        if(instance.hasKey()) {
            // Example: with lastSyncTime 1000 and current time 1000 + 23 h + 1 ms, timeDiff is 1,
            // so the packet is sent.
            long timeDiff = System.currentTimeMillis() - (instance.lastSyncTime + (23 * 60 * 60 * 1000));
            if(timeDiff > 0) {
                if(!instance.hasKey()) {
                    // Shouldn't be possible, but reset anyway.
                    instance.reset(false);
                } else {
                    // One byte from MapUtils.intToBytes(10) followed by the first 12 key bytes.
                    byte[] data = new byte[13];

                    data[0] = MapUtils.intToBytes(10)[0];
                    System.arraycopy(instance.key, 0, data, 1, 12);

                    UdpClient.getInstance().sendPacket(data);
                }
            }
        }

        return instance;
    }

    public synchronized boolean hasKey() {
        return (key != null);
    }

    /**
     * Refreshes lastSyncTime so getInstance stops resending, then derives the checksum and copies
     * it to PreferenceStore.userId; preferences are not saved here.
     */
    public synchronized void storeKey(byte[] newKey) {
        lastSyncTime = System.currentTimeMillis();
        key = newKey;
        checksum = MapUtils.readUnsignedIntOr(key, 0, 0L);

        PreferenceStore.userId = checksum;
    }

    /**
     * Returns every field to its initial value; with clearUserId true it also writes the now-zero
     * checksum to PreferenceStore.userId.
     */
    public synchronized void reset(boolean clearUserId) {
        lastSyncTime = 0;
        key = null;
        checksum = 0;

        renewState = -1;

        tier = 0;
        tierLevel = -1;
        expiry = 0;
        slots = 0;
        balance = 0.0;

        if(clearUserId) {
            PreferenceStore.userId = checksum;
        }
    }

    public synchronized boolean hasRenewal() {
        return renewState >= 0;
    }

    /**
     * True for a current premium or VIP tier, or for any positive slot count even without a
     * premium tier.
     */
    public synchronized boolean hasActiveSubscription() {
        return isPremium() || (slots > 0);
    }

    /**
     * True for a trial level or a past expiry, except for VIP. It is not the opposite of
     * isPremium: tier 0 with level 1 and a future expiry is neither expired nor premium.
     */
    public synchronized boolean isExpired() {
        return ((tierLevel == 0) || (ServerClock.currentServerTime() > expiry)) && (tier != 255);
    }

    /**
     * Tiers 17 to 23 count only while server time is before expiry, and 255 counts regardless of
     * expiry. Example: tier 20 with a past expiry returns false.
     */
    public synchronized boolean isPremium() {
        return ((tier >= 17) && (tier <= 47) &&
                (ServerClock.currentServerTime() < expiry)) || (tier == 255);
    }

    /**
     * Returns 1 without a subscription; a slots-only account looks up tier 0, which also gives 1.
     */
    public synchronized int getCurrentTierLimit() {
        if(!hasActiveSubscription()) {
            return 1;
        }

        int t = isPremium() ? tier : 0;

        return getTierLimit(t);
    }

    public synchronized int getTierLimit(int tier) {
        switch(tier) {
            case 17: return 1;    // Premium 1
            case 18: return 1;    // Premium 2
            case 19: return 2;    // Premium 3
            case 20: return 5;    // Premium 4
            case 21: return 10;   // Premium 5
            case 22: return 20;   // Premium 6
            case 23: return 40;   // Premium 7
            case 255: return 40;  // VIP
            default: return 1;    // Free
        }
    }

    /**
     * Returns 0 without a subscription but 1 for a slots-only account, because tier 0 falls to the
     * default case.
     */
    public synchronized int getCurrentTierInterval() {
        if(!hasActiveSubscription()) {
            return 0;
        }

        int t = isPremium() ? tier : 0;

        return getTierInterval(t);
    }

    public synchronized int getTierInterval(int tier) {
        int interval = 0;

        switch(tier) {
            case 17: interval = 2; break;  // Premium 1
            case 18: interval = 5; break;  // Premium 2
            case 19: interval = 5; break;  // Premium 3
            case 20: interval = 10; break; // Premium 4
            case 21: interval = 20; break; // Premium 5
            case 22: interval = 40;  break;// Premium 6
            case 23: interval = 80; break; // Premium 7
            case 255: interval = 80;break; // VIP
            default: interval = 1; break;  // Free
        }

        return interval;
    }

    /**
     * Returns 0 once expiry has passed, with no VIP exemption; updateTier sets VIP expiry to
     * Long.MAX_VALUE, so VIP stays current.
     */
    public synchronized int getRawTier() {
        if(ServerClock.currentServerTime() > expiry) {
            return 0;
        } else {
            return tier;
        }
    }

    /**
     * For non-VIP accounts this returns tierLevel rather than tier, so the values follow the level
     * scale used by getTierName.
     */
    public synchronized int getEffectiveTier() {
        if(tier == 255) {
            return 255;
        } else if(ServerClock.currentServerTime() > expiry) {
            return 0;
        } else {
            return tierLevel;
        }
    }

    /**
     * Levels 1 to 7 map to names; VIP (255), level 0, level -1 and any expired account give the
     * empty string.
     */
    public synchronized String getTierName() {
        switch(getEffectiveTier()) {
            case 1:  return "tier1"; // Premium 1
            case 2:  return "tier2"; // Premium 2
            case 3:  return "tier3"; // Premium 3
            case 4:  return "tier4"; // Premium 4
            case 5:  return "tier5"; // Premium 5
            case 6:  return "tier6"; // Premium 6
            case 7:  return "tier7"; // Premium 7
            default: return "";      // Free
        }
    }

    /**
     * Tier 0 and unknown codes give 0.
     */
    public synchronized long tierDurationMillis(int tier) {
        switch(tier) {
            case 17: return 1000;  // Premium 1
            case 18: return 1500;  // Premium 2
            case 19: return 2000;  // Premium 3
            case 20: return 3000;  // Premium 4
            case 21: return 4000;  // Premium 5
            case 22: return 5000;  // Premium 6
            case 23: return 6000;  // Premium 7
            case 255: return 6000; // VIP
            default: return 0;     // Free
        }
    }

    /**
     * Non-premium accounts use tier 0, so the result is 0 even when slots are present.
     */
    public synchronized long getTierDurationMillis() {
        int t = isPremium() ? tier : 0;
        return tierDurationMillis(t);
    }

    /**
     * Premium names get the trial suffix when tierLevel is 0, and VIP never does. isPremium limits
     * tier to 17 to 23 or 255, so every premium account matches a case.
     */
    public synchronized String getTierDisplayName(Context context) {
        String tierName = "";

        if(!isPremium()) {
            tierName = context.getString(R.string.tier_name_free);
        } else {
            switch(tier) {
                case 17:  // Premium 1
                    tierName = context.getString(R.string.tier_name_premium_1) +
                            ((tierLevel == 0) ? context.getString(R.string.tier_name_trial) : "");
                    break;
                case 18:  // Premium 2
                    tierName = context.getString(R.string.tier_name_premium_2) +
                            ((tierLevel == 0) ? context.getString(R.string.tier_name_trial) : "");
                    break;
                case 19:  // Premium 3
                    tierName = context.getString(R.string.tier_name_premium_3) +
                            ((tierLevel == 0) ? context.getString(R.string.tier_name_trial) : "");
                    break;
                case 20:  // Premium 4
                    tierName = context.getString(R.string.tier_name_premium_4) +
                            ((tierLevel == 0) ? context.getString(R.string.tier_name_trial) : "");
                    break;
                case 21:  // Premium 5
                    tierName = context.getString(R.string.tier_name_premium_5) +
                            ((tierLevel == 0) ? context.getString(R.string.tier_name_trial) : "");
                    break;
                case 22:  // Premium 6
                    tierName = context.getString(R.string.tier_name_premium_6) +
                            ((tierLevel == 0) ? context.getString(R.string.tier_name_trial) : "");
                    break;
                case 23:  // Premium 7
                    tierName = context.getString(R.string.tier_name_premium_7) +
                            ((tierLevel == 0) ? context.getString(R.string.tier_name_trial) : "");
                    break;
                case 255: // VIP
                    tierName = context.getString(R.string.tier_name_VIP);
                    break;
            }
        }

        return tierName;
    }
}
