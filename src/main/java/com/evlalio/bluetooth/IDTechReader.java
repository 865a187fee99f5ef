package com.evlalio.bluetooth;

/**
 * Commands, option values and callback type codes shared by the reader helper and its listener.
 * Most option values are ASCII digit characters sent to the reader as single bytes.
 */
public interface IDTechReader {

    //Decoding Method
    //Decoding raw data in IDTech mode, this may not perform well for Track II data employing flow control.
    //(1B Operation: Errors returned for an empty card swipe, such as an incomplete swipe.)
    public static final int DECODING_RAW_DATA_IN_IDTECH_MODE = 0x30;   //'0'
    //Decoding head-in-direction.
    public static final int DECODING_HEAD_IN_DIRECTION = 0x32;         //'2'
    //Decoding head-against-direction.
    public static final int DECODING_HEAD_AGAINST_DIRECTION = 0x33;    //'3'
    //Decoding both directions.
    public static final int DECODING_BOTH_DIRECTIONS = 0x31;           //'1'
    //Decoding raw data in other mode. This mode performs well for Track II data.
    //(Use '3C' command to select track.)
    public static final int DECODING_RAW_DATA_IN_OTHER_MODE = 0x34;    //'4'
    /*
     * Reviews the configured decoding method.
     */
    public static final byte[] DECODING_METHOD_REVIEW_CMD = new byte[] {0x2,0x52,0x1D,0x1,0x3,0x4F}; //0x2,'R',0x1D,0x1,0x3,0x4F

    //Set MSR Reading
    public static final int MSR_READING_DISABLE = 0x30;    //'0'
    /**
     * MSR_READING_DISABLE and MSR_READING_ENABLE are the only two values setMSRReading takes.
     * Success is reported under the separate TYPE_OF_MSR_READING_DISABLE and
     * TYPE_OF_MSR_READING_ENABLE codes, so a listener can tell which state was applied.
     */
    public static final int MSR_READING_ENABLE = 0x31;     //'1'

    //Set Magnetic Track Separator
    public static final char TRACK_SEPARATOR_NONE = (char)0x00;  //NULL
    /**
     * These separators are plain chars, not ASCII digits like the other options, because
     * setMagneticTrackSeparator takes a char.
     */
    public static final char TRACK_SEPARATOR_OTHER = (char)0x01; //SOH
    public static final char TRACK_SEPARATOR_CR = (char)0x0D;    //'\r'
    /**
     * Every review command has the same frame: STX 0x02, 'R', a function id, any parameter bytes,
     * ETX 0x03, and a final XOR of all earlier bytes. For example 02^52^17^01^03 = 0x45. The XOR
     * must be recomputed if any byte changes (see IDTechUtils.xor).
     */
    public static final byte[] TRACK_SEPARATOR_REVIEW_CMD = new byte[] {0x2,0x52,0x17,0x1,0x3,0x45}; //0x2,'R',0x17,0x1,0x3,0x45

    //Set Magnetic Track
    public static final int TRACK_ANY = 0x30;	       //Allows decoding any tracks that are available.
    /**
     * Track values follow a bit pattern added to 0x30: bit 0 is track 1, bit 1 is track 2, bit 2
     * is track 3. So TRACK_1_AND_3 = 0x30 + 1 + 4 = 0x35. This is why TRACK_3_ONLY (0x34) comes
     * after TRACK_1_AND_2 (0x33).
     */
    public static final int TRACK_1_ONLY = 0x31;
    public static final int TRACK_2_ONLY = 0x32;
    public static final int TRACK_3_ONLY = 0x34;
    public static final int TRACK_1_AND_2 = 0x33;
    public static final int TRACK_1_AND_3 = 0x35;
    public static final int TRACK_2_AND_3 = 0x36;
    public static final int TRACK_ALL_3 = 0x37;
    /**
     * 0x38 and 0x39 lie outside the three-bit pattern and form their own "any of" choices.
     */
    public static final int TRACK_ANY_1_AND_2 = 0x38;
    public static final int TRACK_ANY_2_AND_3 = 0x39;
    /**
     * XOR check for this frame: 02^52^13^01^03 = 0x41.
     */
    public static final byte[] SELECT_MAGNETIC_TRACK_REVIEW_CMD = new byte[] {0x2,0x52,0x13,0x1,0x3,0x41};//0x2,'R',0x13,0x1,0x3,0x41
    //Track II, no sentinels, send data
    public static final int TRACK2_NO_SENTINEL_SEND_DATA = 0x30;			//'0'
    //Track II, has sentinels, send data
    public static final int TRACK2_HAS_SENTINEL_SEND_DATA = 0x31;			//'1'
    //Track II, no sentinels, no error, send account (23h)
    public static final int TRACK2_NO_SENTINEL_SEND_ACCOUNT_23H = 0x32;		//'2'
    //Track II, has sentinels, no error, send account number
    public static final int TRACK2_HAS_SENTINEL_SEND_ACCOUNT_NUMBER = 0x33; //'3'
    //Track II, no sentinels, send error
    public static final int TRACK2_NO_SENTINEL_SEND_ERROR = 0x34;			//'4'
    //Track II, has sentinels, send error
    public static final int TRACK2_HAS_SENTINEL_SEND_ERROR = 0x35;			//'5'
    //Track II, no sentinels, send error, send account number
    public static final int TRACK2_NO_SENTINEL_SEND_ACCOUNT_ERROR = 0x36;	//'6'
    //Track II, has sentinels, send error, send account number
    public static final int TRACK2_HAS_SENTINEL_SEND_ACCOUNT_NUMBER_ERROR = 0x37;	//'7'

    //Track II, no sentinels, send data (alternate command)
    public static final int TRACK2_NO_SENTINEL_SEND_DATA_ALT = 0x38;				//'8'
    //Track II, has sentinels, send data (alternate command)
    public static final int TRACK2_HAS_SENTINEL_SEND_DATA_ALT = 0x39;				//'9'
    //Track II, no sentinels, no error, send account number (alternate command)
    public static final int TRACK2_NO_SENTINEL_SEND_ACCOUNT_ALT = 0x3A;				//':'
    //Track II, has sentinels, no error, send account number (alternate command)
    public static final int TRACK2_HAS_SENTINEL_SEND_ACCOUNT_NUMBER_ALT = 0x3B;	//';'
    //Track II, no sentinels, send error (alternate command)
    public static final int TRACK2_NO_SENTINEL_SEND_ERROR_ALT = 0x3C;				//'<'
    //Track II, has sentinels, send error (alternate command)
    public static final int TRACK2_HAS_SENTINEL_SEND_ERROR_ALT = 0x3D;				//'='
    //Track II, no sentinels, send error, send account number (alternate command)
    public static final int TRACK2_NO_SENTINEL_SEND_ACCOUNT_ERROR_ALT = 0x3E;		//'>'
    //Track II, has sentinels, send error, send account number (alternate command)
    public static final int TRACK2_HAS_SENTINEL_SEND_ACCOUNT_NUMBER_ERROR_ALT = 0x3F;//'?'

    //Set Terminator.
    public static final int TERMINATOR_NONE = 0x0;
    /**
     * Unlike most options, terminator values are raw control codes rather than ASCII digits.
     * TERMINATOR_CR is carriage return 0x0D.
     */
    public static final int TERMINATOR_OTHER = 0x1;
    public static final int TERMINATOR_CR = 0x0D;

    //Set Postamble.
    public static final byte[] TERMINATOR_REVIEW_CMD = new byte[] {0x2,0x52,0x21,0x1,0x3,0x73}; //0x2,'R',0x21,0x1,0x3,0x73

    //Set Encryption.
    public static final int ENCRYPTION_DISABLE = 0x30; //'0'
    /**
     * Only ENCRYPTION_DISABLE, ENCRYPTION_TDES and ENCRYPTION_AES are valid for setEncryption.
     */
    public static final int ENCRYPTION_TDES = 0x31;	   //'1'
    public static final int ENCRYPTION_AES = 0x32;     //'2'
    /**
     * XOR check for this frame: 02^52^4C^01^03 = 0x1E.
     */
    public static final byte[] ENCRYPTION_REVIEW_CMD = new byte[] {0x2,0x52,0x4C,0x1,0x3,0x1E};//0x2,'R',0x4C,0x1,0x3,0x1E

    //Set Key Management Type.
    public static final int KEY_MANAGEMENT_FIXED = 0x30; //'0'
    /**
     * Only KEY_MANAGEMENT_FIXED and KEY_MANAGEMENT_DUKPT are valid for setKeyManagementType.
     */
    public static final int KEY_MANAGEMENT_DUKPT = 0x31; //'1'
    /**
     * XOR check for this frame: 02^52^58^01^03 = 0x0A.
     */
    public static final byte[] KEY_MANAGEMENT_REVIEW_CMD = new byte[] {0x2,0x52,0x58,0x1,0x3,0xA};//0x2,'R',0x58,0x1,0x3,0xA

    //Set Default.
    /* Set Change to default command;
       Default is '02 53 18 03 4A'
     */
    public static final byte[] CHANGE_TO_DEFAULT_CMD1 = new byte[]{0x2,0x53,0x18,0x3,0x4A};
    /* Set Editable command;
           Default is '02 53 D2 02 01 02 03 81'
     */
    public static final byte[] CHANGE_TO_DEFAULT_CMD2 = new byte[]{0x2,0x53,(byte)0xD2,0x2,0x1,0x2,0x3,(byte)0x81};
    /* Set No-Editable command;
           Default is '02 53 D3 02 01 03 03 81'
     */
    public static final byte[] CHANGE_TO_DEFAULT_CMD3 = new byte[] {0x2,0x53,(byte)0xD3,0x2,0x1,0x3,0x3,(byte)0x81};
    /* Set Firmware Version command;
       Default is '02 53 19 01 35 03 7F'
     */
    public static final byte[] CHANGE_TO_DEFAULT_CMD4 = new byte[] {0x2,0x53,0x19,0x1,0x35,0x3,0x7F};

    /* set track prefix and suffix */
    public static final int PREFIX_TRACK1 = 0x34;
    /**
     * The prefix and suffix track ids are the function bytes themselves. They match byte 2 of the
     * matching *_REVIEW_CMD below, such as 0x35 in PREFIX_TRACK2_REVIEW_CMD.
     */
    public static final int PREFIX_TRACK2 = 0x35;
    public static final int PREFIX_TRACK3 = 0x36;
    public static final int SUFFIX_TRACK1 = 0x37;
    public static final int SUFFIX_TRACK2 = 0x38;
    public static final int SUFFIX_TRACK3 = 0x39;

    /**
     * Prefix and suffix review frames have no parameter byte, so they are one byte shorter than
     * the other review commands. XOR check: 02^52^34^03 = 0x67.
     */
    public static final byte[] PREFIX_TRACK1_REVIEW_CMD = new byte[] {0x2,0x52,0x34,0x3,0x67};//0x2,'R',0x34,0x3,0x67
    public static final byte[] PREFIX_TRACK2_REVIEW_CMD = new byte[] {0x2,0x52,0x35,0x3,0x66};//0x2,'R',0x35,0x3,0x66
    public static final byte[] PREFIX_TRACK3_REVIEW_CMD = new byte[] {0x2,0x52,0x36,0x3,0x65};//0x2,'R',0x36,0x3,0x65

    /**
     * XOR check for this frame: 02^52^37^03 = 0x64.
     */
    public static final byte[] SUFFIX_TRACK1_REVIEW_CMD = new byte[] {0x2,0x52,0x37,0x3,0x64};//0x2,'R',0x37,0x3,0x64
    public static final byte[] SUFFIX_TRACK2_REVIEW_CMD = new byte[] {0x2,0x52,0x38,0x3,0x6B};//0x2,'R',0x38,0x3,0x6B
    public static final byte[] SUFFIX_TRACK3_REVIEW_CMD = new byte[] {0x2,0x52,0x39,0x3,0x6A};//0x2,'R',0x39,0x3,0x6A

    //Function types reported to the receive listener.
    public static final int TYPE_OF_SUFFIX = 0;
    /**
     * The TYPE_OF_* codes are passed as the type argument of OnReceiveListener callbacks, and
     * listeners switch on them. Renumbering any code breaks those switches. Codes must stay
     * distinct.
     */
    public static final int TYPE_OF_PREFIX = 1;
    public static final int TYPE_OF_TRACK_SELECTION = 2;
    public static final int TYPE_OF_TRACK_SEPARATOR = 3;
    public static final int TYPE_OF_MSR_READING_DISABLE = 4;
    public static final int TYPE_OF_MSR_READING_ENABLE = 5;
    public static final int TYPE_OF_DECODING = 6;
    public static final int TYPE_OF_TERMINATOR = 7;
    public static final int TYPE_OF_KEY_MANAGEMENT = 8;
    public static final int TYPE_OF_TRACK2 = 9;
    public static final int TYPE_OF_ENCRYPTION = 10;
    public static final int TYPE_OF_DEFAULT = 11;
    public static final int TYPE_OF_POSTAMBLE = 12;
    public static final int TYPE_OF_PREAMBLE = 13;
    /**
     * The review codes 14 to 18 match the review(), reviewFirmwareVersion(), reviewKSN(),
     * reviewSecurityLevel() and reviewSerialNumber() requests.
     */
    public static final int TYPE_OF_REVIEW = 14;
    public static final int TYPE_OF_REVIEW_FIRMWARE_VERSION = 15;
    public static final int TYPE_OF_REVIEW_KSN = 16;
    public static final int TYPE_OF_REVIEW_SECURITY_LEVEL = 17;
    public static final int TYPE_OF_REVIEW_SERIAL_NUMBER = 18;
    public static final int TYPE_OF_WAITING_SWIPE = 19;

    /**
     * This command turns on/off whether the reader will read magnetic cards
     *
     * @param type to use MSR_READING_DISABLE to disable reading mag cards
     *             and use MSR_READING_ENABLE to enable reading mag cards.
     */
    void setMSRReading(int type);

    /**
     * This command selects the decoding method
     *
     * @param type select decoding method.
     */
    void setDecodingMethod(int type);

    /**
     * Sets the decoding sequence method, review configured type of decoding sequence
     * @param resultDatas preferred review format.
     * @param isPreferred is preferred review format.
     */
    void setDecodingMethodReview(byte[] resultDatas, boolean isPreferred);

    /**
     * This command selects the encryption algorithm (encryption method), type legal value.
     * attention: refer to interface:
     *            public static final in ENCRYPTION_X.
     *
     * @param type  Must be one of the three types of
     *              public static final int ENCRYPTION_DISABLE,
     *              public static final int ENCRYPTION_TDES,and
     *              public static final int ENCRYPTION_AES.
     */
    void setEncryption(int type);

    /**
     * Sets the encryption algorithm (encryption method), com review configured type of encryption algorithm (encryption method)
     * @param resultDatas preferred review format.
     * @param isPreferred is preferred review format.
     */
    void setEncryptionReview(byte[] resultDatas, boolean isPreferred);

    /**
     * This command selects the key management type.
     *
     * @param type  Must be one of the two types of
     *              public static final int KEY_MANAGEMENT_FIXED, and
     *              public static final int KEY_MANAGEMENT_DUKPT.
     */
    void setKeyManagementType(int type);

    /**
     * Selects the key management type, com review configured type of key management.
     *
     * @param resultDatas preferred review format.
     * @param isPreferred is preferred review format.
     */
    void setKeyManagementTypeReview(byte[] resultDatas, boolean isPreferred);

    /**
     * This command will set the magnetic stripe reader (MSR) to only output data on specific track(s)
     * and to stop reading data on others. Tracks not read due to this setting will not output an error.
     *
     * @param track Must be The value for a single track, multiple tracks or all three tracks, valid values
     *             are for track input:
     *             Any 1 and 2 (public final static int TRACK_ANY_1_AND_2 = 0x38),
     *             1 Only (public final static int TRACK_1_ONLY = 0x31),
     *             2 Only (public final static int TRACK_2_ONLY = 0x32),
     *             3 Only (public final static int TRACK_3_ONLY = 0x34),
     *             1 and 2 (public final static int TRACK_1_AND_2 = 0x33),
     *             1 and 3 (public final static int TRACK_1_AND_3 = 0x35),
     *             2 and 3 (public final static int TRACK_2_AND_3 = 0x36),
     *             All 3 (public final static int TRACK_ALL_3 = 0x37)
     *             and Any 2 and 3 (public final static int TRACK_ANY_2_AND_3 = 0x39).
     *             Any (public final static int TRACK_ANY = 0x30).
     *
     */
    void setMagneticTrack(int track);

    /**
     * Magnetic track selection, return configured track data.
     *
     * If isPreferred is true, reader return preferred review format, for example, ASCII(HEX) format.
     * @param resultDatas preferred review format.
     * @param isPreferred is preferred review format.
     */
    void setMagneticTrackReview(byte[] resultDatas, boolean isPreferred);

    /**
     * Sets the magnetic track Separator
     * magnetic track Separator is used when sending magnetic track data
     * char separator; valid values are
     * public final static char TRACK_SEPARATOR_NONE = 0x00 (no separator is available),
     * public final static char TRACK_SEPARATOR_OTHER = 0x01 (a separator other than a carriage retun),
     * and public final static char TRACK_SEPARATOR_CR = 0x0D (carriage return)
     */
    void setMagneticTrackSeparator(char c);

    /**
     * Sets the magnetic track Separator
     *
     * If isPreferred is true, reader return preferred review format, for example, ASCII(HEX) format.
     *
     * @param resultDatas  preferred review format.
     * @param isPreferred is preferred review format.
     */
    public void setMagneticTrackSeparatorReview(byte[] resultDatas, boolean isPreferred);

    /**
     * Sets the format for magnetic track II data
     * int type - valid value are
     * public final static TRACK2_NO_SENTINEL_SEND_DATA = 0x30;
     * public final static TRACK2_HAS_SENTINEL_SEND_DATA  = 0x31;
     * public final static TRACK2_NO_SENTINEL_SEND_ACCOUNT_23H   = 0x32;
     * public final static TRACK2_HAS_SENTINEL_SEND_ACCOUNT_NUMBER  = 0x33;
     * public final static TRACK2_NO_SENTINEL_SEND_ERROR  = 0x34;
     * public final static TRACK2_HAS_SENTINEL_SEND_ERROR  = 0x35;
     * public final static TRACK2_NO_SENTINEL_SEND_ACCOUNT_ERROR  = 0x36;
     * public final static TRACK2_HAS_SENTINEL_SEND_ACCOUNT_NUMBER_ERROR  = 0x37;
     * public final static TRACK2_NO_SENTINEL_SEND_DATA_ALT  = 0x38;
     * public final static TRACK2_HAS_SENTINEL_SEND_DATA_ALT  = 0x39;
     * public final static TRACK2_NO_SENTINEL_SEND_ACCOUNT_ALT  = 0x3a;
     * public final static TRACK2_HAS_SENTINEL_SEND_ACCOUNT_NUMBER_ALT  = 0x3b;
     * public final static TRACK2_NO_SENTINEL_SEND_ERROR_ALT  = 0x3c;
     * public final static TRACK2_HAS_SENTINEL_SEND_ERROR_ALT  = 0x3d;
     * public final static TRACK2_NO_SENTINEL_SEND_ACCOUNT_ERROR_ALT  = 0x3e;
     * public final static TRACK2_HAS_SENTINEL_SEND_ACCOUNT_NUMBER_ERROR_ALT  = 0x3f;
     */
    void setSentinelOnTrack2(int type);

    /**
     * set track prefix.
     *
     * @param track  PREFIX_TRACK1, PREFIX_TRACK2 or PREFIX_TRACK3.
     * @param prefix prefix text.
     */
    void trackPrefix(int track, String prefix);

    /**
     * set track suffix.
     *
     * @param track  SUFFIX_TRACK1, SUFFIX_TRACK2 or SUFFIX_TRACK3.
     * @param suffix suffix text.
     */
    void trackSuffix(int track, String suffix);
    /**
     * set track prefix revie
     * @param resultDatas preferred review format.
     */
    void setTrackPrefixReview(byte[] resultDatas);

    /**
     * set track suffix revie
     * @param resultDatas preferred review format.
     */
    void setTrackSuffixReview(byte[] resultDatas);

    /**
     * set postamble
     */
    void postamble(String suffix);

    /**
     * set preamble
     */
    void preamble(String prefix);

    /**
     * preamble or postamble review
     * @param resultDatas preferred review format.
     * @param isPreferred is preferred review format.
     */
    void setTerminatorReview(byte[] resultDatas, boolean isPreferred);

    /** set terminator
     * @param scope   TERMINATOR_NONE or TERMINATOR_OTHER or TERMINATOR_CR */
    void terminator(int scope);

    /** This command will set all configuration default */
    void setDefault();

    /** Tap the whole table to review all configuration */
    void review();

    /** This command reviews firmware versions */
    void reviewFirmwareVersion();

    /** This command reviews serial number */
    void reviewSerialNumber();

    /** This command reviews security level */
    void reviewSecurityLevel();

    /** This command reviews key serial number */
    void reviewKSN();
}
