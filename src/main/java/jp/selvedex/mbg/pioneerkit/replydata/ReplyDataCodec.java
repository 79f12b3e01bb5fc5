package jp.selvedex.mbg.pioneerkit.replydata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes and decodes data included in "ReplyData" messages
 *
 */
public class ReplyDataCodec {

  /**
   * Decodes a byte array as a track-token.
   * @param data a byte array
   * @return a track-token, or -1 if it cannot be read
   */
  public static long parseTrackToken(final byte[] data) {
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    DataInputStream dataIn = new DataInputStream(in);
    long ret = -1;
    try {
      ret = dataIn.readLong();
      
    } catch (IOException e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Encodes extended track-information data as a byte-array.
   * 
   * @param kind a kind of data
   * @param data extended track-information data
   * @return An encoded byte-array, or null for an unknown kind
   */
  public static byte[] encodeByType(final int kind, final TrackInfoReplyDataBase data) {
    byte[] ret = null;
    switch (kind) {
      case 2:
        ret = encodeTrackInfo(data);
        break;
      case 3:
        ret = encodeTrackTitle(data);
        break;
      case 4:
        ret = encodeArtistName(data);
        break;
      case 5:
        ret = encodeAlbumTitle(data);
        break;
      case 6:
        ret = encodeElapsedTime(data);
        break;
    }
    return ret;
  }

  /**
   * Encodes track information data as a byte-array. 
   * @param d track information data
   * @return An encoded byte-array
   */
  public static byte[] encodeTrackInfo(final TrackInfoReplyDataBase d) {
    if ((d instanceof TrackInfoReplyData) == false) {
      throw new IllegalArgumentException("param class type unmatched");
    }
    TrackInfoReplyData data = (TrackInfoReplyData) d;

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(out);
    try {
      dataOut.writeByte(data.getKind());
      dataOut.writeLong(data.getTrackToken());
      dataOut.writeShort(data.getTrackNumber());
      dataOut.writeShort(data.getDurationTime());
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    return out.toByteArray();
  }

  /**
   * Encodes track setting data as a byte-array. 
   * @param d track setting data
   * @return byte array
   */
  public static byte[] encodeTrackSetting(final ReplyDataBase d) {
    if ((d instanceof TrackSettingInfoReplyData) == false) {
      throw new IllegalArgumentException("param class type unmatched");
    }
    TrackSettingInfoReplyData data = (TrackSettingInfoReplyData) d;

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(out);
    try {
      if (data.getKind() != 1) {
        return null;
      }

      dataOut.writeByte(data.getKind());

      // + grantInfo
      {
        byte grantInfo = 0x00;
        if (data.isGranted()) {
          grantInfo = 1;
        } else {
          grantInfo = 0;
        }

        dataOut.writeByte(grantInfo);
      }

      // + UpdateInfo
      {
        byte updateInfo = 0x00;

        if (data.hasTrackInformation()) {
          updateInfo |= 0x01;
        } else {
          updateInfo &= ~0x01;
        }

        if (data.hasTrackTitle()) {
          updateInfo |= 0x02;
        } else {
          updateInfo &= ~0x02;
        }

        if (data.hasArtistName()) {
          updateInfo |= 0x04;
        } else {
          updateInfo &= ~0x04;
        }

        if (data.hasAlbumTitle()) {
          updateInfo |= 0x08;
        } else {
          updateInfo &= ~0x08;
        }

        if (data.hasUpdateBit4()) {
          updateInfo |= 0x10;
        } else {
          updateInfo &= ~0x10;
        }

        if (data.hasUpdateBit5()) {
          updateInfo |= 0x20;
        } else {
          updateInfo &= ~0x20;
        }

        if (data.hasElapsedTime()) {
          updateInfo |= 0x40;
        } else {
          updateInfo &= ~0x40;
        }

        if (data.hasUpdateBit7()) {
          updateInfo |= 0x80;
        } else {
          updateInfo &= ~0x80;
        }

        dataOut.writeByte(updateInfo);
      }

      // + reserve
      dataOut.writeByte(0);

    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    return out.toByteArray();
  }

  /**
   * Encodes track title data as a byte-array. 
   * @param d track title data
   * @return An encoded byte-array
   */
  public static byte[] encodeTrackTitle(final TrackInfoReplyDataBase d) {
    if ((d instanceof TrackTitleReplyData) == false) {
      throw new IllegalArgumentException("param class type unmatched");
    }
    TrackTitleReplyData data = (TrackTitleReplyData) d;

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(out);
    try {
      dataOut.writeByte(data.getKind());
      dataOut.writeLong(data.getTrackToken());
      String titleString = data.getTrackTitle();
      if (data.getTrackToken() == -1 || titleString == null) {
        dataOut.writeShort(0);
        dataOut.writeByte(0);
      }
      else {
        titleString = titleString + '\u0000';
        dataOut.writeShort(titleString.getBytes("utf8").length);
        dataOut.write(titleString.getBytes("utf8"));
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    return out.toByteArray();
  }

  /**
   * Encodes artist name data as a byte-array. 
   * @param d artist name data
   * @return An encoded byte-array
   */
  public static byte[] encodeArtistName(final TrackInfoReplyDataBase d) {
    if ((d instanceof TrackArtistNameReplyData) == false) {
      throw new IllegalArgumentException("param class type unmatched");
    }
    TrackArtistNameReplyData data = (TrackArtistNameReplyData) d;

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(out);
    try {
      dataOut.writeByte(data.getKind());
      dataOut.writeLong(data.getTrackToken());
      String artistString = data.getArtistName();
      if (data.getTrackToken() == -1 || artistString == null) {
        dataOut.writeShort(0);
        dataOut.writeByte(0);
      }
      else {
        artistString = artistString + '\u0000';
        dataOut.writeShort(artistString.getBytes("utf8").length);
        dataOut.write(artistString.getBytes("utf8"));
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    return out.toByteArray();
  }

  /**
   * Encodes album title data as a byte-array. 
   * @param d album title data
   * @return An encoded byte-array
   */
  public static byte[] encodeAlbumTitle(final TrackInfoReplyDataBase d) {
    if ((d instanceof TrackAlbumTitleReplyData) == false) {
      throw new IllegalArgumentException("param class type unmatched");
    }
    TrackAlbumTitleReplyData data = (TrackAlbumTitleReplyData) d;

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(out);
    try {
      dataOut.writeByte(data.getKind());
      dataOut.writeLong(data.getTrackToken());
      String albumString = data.getAlbumTitle();
      if (data.getTrackToken() == -1 || albumString == null) {
        dataOut.writeShort(0);
        dataOut.writeByte(0);
      }
      else {
        albumString = albumString + '\u0000';
        dataOut.writeShort(albumString.getBytes("utf8").length);
        dataOut.write(albumString.getBytes("utf8"));
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    return out.toByteArray();
  }

  /**
   * Encodes elapsed-time data as a byte-array.
   * 
   * @param d elapsed-time data
   * @return An encoded byte-array
   */
  public static byte[] encodeElapsedTime(final TrackInfoReplyDataBase d) {
    if ((d instanceof TrackElapsedTimeNotificationData) == false) {
      throw new IllegalArgumentException("param class type unmatched");
    }
    TrackElapsedTimeNotificationData data = (TrackElapsedTimeNotificationData) d;

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(out);
    try {
      dataOut.writeByte(data.getKind());
      dataOut.writeLong(data.getTrackToken());
      dataOut.writeShort(data.getElapsedTime());
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    return out.toByteArray();
  }
}
