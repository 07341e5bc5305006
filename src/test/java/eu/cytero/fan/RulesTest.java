/*
 * Unit checks of the parser, event times, Store, Streams and CommunityClient. A loopback
 * HttpServer answers each request URI from replies, written as "status body", and records the URI
 * in asked. This lets a test choose any status and see whether a request went out at all.
 */
package eu.cytero.fan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The rules that the jobs rest on; CommunityClient talks to a loopback server of this test's own, for statuses the stand-in never gives. */
public class RulesTest{ static final Map<String,String> replies=new HashMap<>();static final List<String> asked=new ArrayList<>();static final String ID="5eed0000-0000-4000-8000-000000000001";

/**
 * Port 0 takes a free port. "201 " splits into status 201 and an empty body, which is sent with
 * length -1, meaning no body. Unmapped URIs get 404.
 */
@BeforeClass public static void serve()throws Exception{HttpServer h=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);h.createContext("/",x->{asked.add(x.getRequestURI().toString());String r=replies.getOrDefault(x.getRequestURI().toString(),"404 ");byte[] b=r.substring(4).getBytes(UTF_8);x.sendResponseHeaders(Integer.parseInt(r.substring(0,3)),b.length==0?-1:b.length);x.getResponseBody().write(b);x.close();});h.start();
// BASE is read while the property points here and must end with this server's port. The old value
// is then put back.
String k="eu.cytero.fan.community",old=System.getProperty(k);System.setProperty(k,"http://127.0.0.1:"+h.getAddress().getPort());assertTrue(CommunityClient.BASE.endsWith(":"+h.getAddress().getPort()));System.setProperty(k,old);}
static String fails(ThrowingRunnable r){return assertThrows(Exception.class,r).getMessage();}

@Test public void timetableParserRejectsWhatDiffers()throws Exception{String p=Files.readString(Path.of("stubs/timetable.html"));assertEquals(new TimetableParser.Show("band-salt-ember","Salt & Ember","2026-10-02T23:40","2026-10-02T23:59",""),TimetableParser.parse(p).get(4));
// "old|new" replaces every old in the page, giving one broken variant per check.
Function<String,String> edit=s->p.replace(s.split("\\|")[0],s.split("\\|")[1]);assertEquals("This app supports the 2026 edition only.",fails(()->TimetableParser.parse(edit.apply("2026|2025"))));assertEquals("Unexpected festival dates.",fails(()->TimetableParser.parse(edit.apply("Friday 2|Friday 3"))));
// Reversed times and hour 25 are both invalid. Renaming a band to another listed name makes a
// duplicate.
for(String s:new String[]{"19.00 &ndash; 19.45|19.45 &ndash; 19.00","13.00|25.00"})assertEquals("Invalid performance times.",fails(()->TimetableParser.parse(edit.apply(s))));assertEquals("Duplicate performance.",fails(()->TimetableParser.parse(edit.apply("Wild Orchids|Iron Lanterns"))));assertEquals("The website format or lineup differs. Open the official timetable to check it.",fails(()->TimetableParser.parse(edit.apply("<p>17.00|<p>x"))));}

/**
 * 02:30 on these dates is skipped or repeated in Netherlands time, so it is refused. 20:00 in
 * early October is UTC+2, which gives 18:00Z.
 */
@Test public void eventTimeRejectsDaylightSavingAndTimesReminders(){for(String t:new String[]{"2026-03-29T02:30","2026-10-25T02:30"})assertTrue(fails(()->EventTime.parse(t)).startsWith("This Netherlands time is skipped or repeated"));long start=EventTime.parse("2026-10-03T20:00");assertEquals(Instant.parse("2026-10-03T18:00:00Z").toEpochMilli(),start);
// A 10-minute lead gives start minus 600000 ms. At 3 s before start the result is 1 s before
// start. At start, or when the fourth argument equals start, the result is -1.
assertEquals(start-600000,EventTime.reminder(0,start,10,-1));assertEquals(start-1000,EventTime.reminder(start-3000,start,10,-1));assertEquals(-1,EventTime.reminder(start,start,10,-1));assertEquals(-1,EventTime.reminder(0,start,10,start));}

/**
 * Hidden ids and blocked posters count only for shared events.
 */
@Test public void storeBlocksSharedEventsOnlyAndFindsFavorites()throws Exception{JSONObject s=new JSONObject("{favorites:['a'],blockedPosters:['p'],hiddenEvents:['h']}");assertTrue(Store.favorite(s,"a"));assertFalse(Store.favorite(s,"b"));assertFalse(Store.blocked(s,new JSONObject("{id:'h',posterId:'p'}")));
// A null poster blocks nothing unless the id is hidden.
assertTrue(Store.blocked(s,new JSONObject("{id:'x',posterId:'p',shared:true}")));assertTrue(Store.blocked(s,new JSONObject("{id:'h',posterId:null,shared:true}")));assertFalse(Store.blocked(s,new JSONObject("{id:'x',posterId:null,shared:true}")));}

/**
 * The limit is inclusive: 10 bytes pass with limit 10, and 11 fail.
 */
@Test public void streamsAcceptUpToTheLimit()throws Exception{assertEquals(10,Streams.read(new ByteArrayInputStream(new byte[10]),10).length);assertEquals("Response exceeds size limit",fails(()->Streams.read(new ByteArrayInputStream(new byte[11]),10)));}

/**
 * An unmapped page answers 404, reported as an unavailable endpoint; other error statuses are
 * named in the message.
 */
@Test public void communityFetchRejectsBadPages()throws Exception{JSONObject s=new JSONObject("{favorites:[],community:[]}");String page="/api/events?page=0";replies.clear();assertEquals("Community endpoint unavailable.",fails(()->CommunityClient.fetch(s)));replies.put(page,"500 ");assertEquals("Community server unavailable (500).",fails(()->CommunityClient.fetch(s)));
// A first page that points on to page 2 is refused, an event with only ids is invalid, and a body
// over 1,000,000 bytes hits the read limit.
replies.put(page,"200 {events:[],nextPage:2}");assertEquals("Community list is too large. Browse it on the website.",fails(()->CommunityClient.fetch(s)));replies.put(page,"200 {events:[{id:'community-x',eventId:'x'}],nextPage:null}");assertEquals("Invalid community event.",fails(()->CommunityClient.fetch(s)));replies.put(page,"200 "+" ".repeat(1000001));assertEquals("Response exceeds size limit",fails(()->CommunityClient.fetch(s)));}

/**
 * The id "x", a reason that is 3 characters once trimmed, and one of 501 characters all fail
 * before any request, so asked stays empty.
 */
@Test public void communityReportChecksFirstAndCountsOnly201()throws Exception{asked.clear();for(String[] r:new String[][]{{"x","Long enough"},{ID,"  abc  "},{ID,"x".repeat(501)}})assertEquals("Describe the issue in 5–500 characters.",fails(()->CommunityClient.report(r[0],r[1])));assertEquals(List.of(),asked);
// Only 201 counts as sent. The 200 reply fails, and both requests reach the server.
String path="/api/events/"+ID+"/report";replies.put(path,"200 ");assertEquals("Could not send report. Try again later.",fails(()->CommunityClient.report(ID,"Long enough")));replies.put(path,"201 ");CommunityClient.report(ID,"Long enough");assertEquals(2,asked.size());}}
