package eu.cytero.fan;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;

/**
 * All stored times are local wall-clock strings in this zone. For reminder(), start 20:00 with
 * lead 10 gives 19:50; if that has passed, it gives now plus 2 seconds.
 */
public final class EventTime { public static final ZoneId ZONE = ZoneId.of("Europe/Amsterdam");
    // Rejects local times that fall into a daylight-saving gap or overlap.
    public static long parse(String local){LocalDateTime d=LocalDateTime.parse(local);List<ZoneOffset> o=ZONE.getRules().getValidOffsets(d);if(o.size()!=1)throw new IllegalArgumentException("This Netherlands time is skipped or repeated by daylight saving. Choose another time.");return d.toInstant(o.get(0)).toEpochMilli();}
    // Returns -1 when the event has started or its reminder was already delivered.
    public static long reminder(long now,long start,int lead,long delivered){return start>now&&delivered!=start?Math.max(now+2000,start-lead*60000L):-1;}}
