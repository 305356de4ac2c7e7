package ru.symedor.radiocent.impl.utils;

public class DecoderValue {

    /**
     * Метод декодирует битрейт кодированый на сервере
     * @param encodedBitrate закодированный битрейт
     * @return раскодированный битрейт
     */
    public static int decodeBitrate(String encodedBitrate) {
        if(encodedBitrate.equals("FFFF")) {
            return -1;
        }
        int hex = Integer.decode("0x" + encodedBitrate);
        return hex ^ 85;
    }
    
    /**
     * Метод Метод раскодирует страну кодированый на сервере
     */
    public static int decodeStationCountry(String encodedCountry) {
        if(encodedCountry.equals("FFFF")) {
            return -1;
        }
        int hex = Integer.decode("0x" + encodedCountry);
        return  hex ^ 18050;
    }
    
    /**
     * Метод Метод раскодирует жанр кодированый на сервере
     */
    public static int decodeStationGenre(String encodedGenre) {
        if(encodedGenre.equals("FFFF")) {
            return -1;
        }
        int hex = Integer.decode("0x" + encodedGenre);
        return  hex ^ 35454;
    }
    
    /**
     * Метод декодит станцию по ИД
     * 
     * @throws NumberFormatException 
     */
    public static int decodeStationID(String codedID) throws NumberFormatException {
        return Integer.decode("0x" + codedID) ^ 213559;
    }
}
