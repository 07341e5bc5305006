// Stand-in for the community server and the festival website, which can't be reached here. It serves the events of
// DIR/events.json (one event a line) a few a page, single events and reports on them, and DIR/timetable.html as the
// timetable page; files are read on each request. Run from the project's root: java stubs/FestivalStub.java PORT [DIR]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class FestivalStub{ static final int PAGE=2;static Path dir;
public static void main(String[] a)throws IOException{dir=Path.of(a.length>1?a[1]:"stubs");HttpServer h=HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(a[0])),0);h.createContext("/timetable",x->send(x,200,Files.readString(dir.resolve("timetable.html"))));h.createContext("/api/events",FestivalStub::events);h.start();System.out.println("listening on "+a[0]);}
static List<String> all()throws IOException{return Files.readAllLines(dir.resolve("events.json")).stream().filter(l->l.startsWith("{")).map(l->l.replaceAll(",\\s*$","")).toList();}
static void events(HttpExchange x)throws IOException{String[] p=x.getRequestURI().getPath().split("/");List<String> all=all();if(p.length==3){String q=x.getRequestURI().getQuery();int page=q!=null&&q.matches("page=\\d+")?Integer.parseInt(q.substring(5)):0,to=Math.min(all.size(),(page+1)*PAGE);send(x,200,"{\"events\":["+String.join(",",all.subList(Math.min(to,page*PAGE),to))+"],\"nextPage\":"+(to<all.size()?page+1:null)+"}");return;}
String e=all.stream().filter(l->l.contains("\"eventId\":\""+p[3]+"\"")).findFirst().orElse(null);if(e==null||p.length>5){send(x,404,"{}");}else if(p.length==4&&x.getRequestMethod().equals("GET")){send(x,200,e);}else if(p.length==5&&p[4].equals("report")&&x.getRequestMethod().equals("POST")){System.out.println("report "+p[3]+" "+new String(x.getRequestBody().readAllBytes(),StandardCharsets.UTF_8));send(x,201,"{}");}else send(x,404,"{}");}
static void send(HttpExchange x,int status,String body)throws IOException{byte[] b=body.getBytes(StandardCharsets.UTF_8);x.getResponseHeaders().set("Content-Type",body.startsWith("{")?"application/json":"text/html; charset=utf-8");x.sendResponseHeaders(status,b.length);x.getResponseBody().write(b);x.close();}}
