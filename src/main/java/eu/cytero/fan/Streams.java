/*
 * Reads a stream fully into memory and throws IOException once more than limit bytes arrive;
 * exactly limit bytes are accepted.
 */
package eu.cytero.fan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Streams{
static byte[]read(InputStream in,int limit)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]b=new byte[8192];int r;while((r=in.read(b))!=-1){if(o.size()+r>limit)throw new IOException("Response exceeds size limit");o.write(b,0,r);}return o.toByteArray();}}
