/*
 * Converts a TCPIPAddress to and from a compact byte form: a two-byte family code (2 for IPv4, 23
 * for IPv6), then the raw address bytes, then a two-byte port. The result is 8 bytes for IPv4 and
 * 20 bytes for IPv6, and any other input gives null in either direction.
 */
package com.solrelio.wrapped.weblink.utils;

import com.solrelio.wrapped.mcs.common.IMCSConnectionAddress;
import com.solrelio.wrapped.mcs.tcpip.TCPIPAddress;
import com.solrelio.wrapped.mcs.utils.ByteUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.Arrays;

public class InetUtils
{
    public static IMCSConnectionAddress parseAddress(byte[] buffer)
    {
        TCPIPAddress res = null;

        if (buffer.length > 2)
        {
            // The family code is read as (byte0 << 8) + byte1, so {0x00, 0x02} gives 2 and {0x00,
            // 0x17} gives 23.
            int type = (((int)buffer[0]) << 8) + buffer[1];
            
            switch(type)
            {
                case 2:
                {
                    // IPv4
                    if(buffer.length == 8)
                    {
                        // IPv4 takes the address from bytes 2 to 5 and the port from bytes 6 and
                        // 7, and the buffer must be exactly 8 bytes long.
                        byte inetAddress[] = Arrays.copyOfRange(buffer, 2, 6);
                        int port = ByteUtils.readShort(buffer, 6);
                        res = new TCPIPAddress(inetAddress, port);                                        
                    }
                    break;
                }
                case 23:
                {
                    // IPv6
                    if(buffer.length == 20)
                    {
                        // IPv6 takes the address from bytes 2 to 17 and the port from bytes 18 and
                        // 19, and the buffer must be exactly 20 bytes long.
                        byte inetAddress[] = Arrays.copyOfRange(buffer, 2, 18);
                        int port = ByteUtils.readShort(buffer, 18);
                        res = new TCPIPAddress(inetAddress, port);                                        
                    }
                    break;
                }
            }            
        }
        
        // Null for buffers of two bytes or fewer, an unknown family code or a wrong length; a null
        // buffer throws NullPointerException when its length is read.
        return res;
    }
    
    public static byte[] toBytes(IMCSConnectionAddress address)
    {
        // A null address fails instanceof and so returns null.
        if(address instanceof TCPIPAddress)
        {
            TCPIPAddress tcpAddress = (TCPIPAddress) address;
            
            if(tcpAddress.getAddress() instanceof Inet4Address)
            {
                byte[] bytes = new byte[8];
                // IPv4 address family
                int addr = 2;
                ByteUtils.writeShort(bytes, 0, addr);                
                // Inet4Address.getAddress() returns exactly 4 bytes, which fill bytes 2 to 5
                // between the family code and the port.
                System.arraycopy(tcpAddress.getAddress().getAddress(), 0, bytes, 2, 4);
                ByteUtils.writeShort(bytes, 6, tcpAddress.getPort());
                return bytes;
            }
            else
            if(tcpAddress.getAddress() instanceof Inet6Address)
            {
                byte[] bytes = new byte[20];
                // IPv6 address family
                int addr = 23;
                ByteUtils.writeShort(bytes, 0, addr);                
                // Inet6Address.getAddress() returns exactly 16 bytes, which fill bytes 2 to 17.
                System.arraycopy(tcpAddress.getAddress().getAddress(), 0, bytes, 2, 16);
                ByteUtils.writeShort(bytes, 18, tcpAddress.getPort());
                return bytes;
            }
            else
            {
                // An address that is neither IPv4 nor IPv6 has no encoding here.
                return null;
            }
        }
        else
        {
            return null;
            
        }
    }    

}
