package es.dorrodor.sealsignbss;

import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSEnvelopedDataParser;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.DESedeEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.operator.OutputEncryptor;
import org.spongycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class EnvelopeBuilder {
    private static final String[] STRINGS;
    final SealSignBSSView view;
    private final String name;
    private byte[] signature;
    private Document document = null;

    // Decodes the class string table.
    static {
        String[] decoded = new String[18];
        int end = -1;
        char length = '\u0002';
        int count = 0;
        while (true) {
            int start = end + 1;
            end = length + start;
            char[] chars = ""
                    .substring(start, end).toCharArray();
            int charCount = chars.length;
            for (int k = 0; charCount > k; k++) {
                char ch = chars[k];
                int mod = k % 7;
                chars[k] = (char) (ch ^ (0x30 ^ (mod != 0
                        ? mod != 1 ? mod != 2 ? mod != 3 ? mod != 4 ? mod != 5 ? 77 : 73 : 244 : 224 : 209 : 196 : 13)));
            }
            String value = new String(chars).intern();
            int next = count + 1;
            decoded[count] = value;
            if (end >= 2625) {
                char partLength = '\u000f';
                int partEnd = -1;
                while (true) {
                    int partStart = partEnd + 1;
                    partEnd = partLength + partStart;
                    char[] partChars = ""
                            .substring(partStart, partEnd).toCharArray();
                    int partCharCount = partChars.length;
                    for (int k = 0; partCharCount > k; k++) {
                        char ch = partChars[k];
                        int mod = k % 7;
                        partChars[k] = (char) (0x90 ^ (mod != 0
                                ? mod != 1 ? mod != 2 ? mod != 3 ? mod != 4 ? mod != 5 ? 77 : 73 : 244 : 224 : 209 : 196 : 13)
                                ^ ch);
                    }
                    String partValue = new String(partChars).intern();
                    int partNext = next + 1;
                    decoded[next] = partValue;
                    if (partEnd >= 20) {
                        STRINGS = decoded;
                        break;
                    }
                    partLength = ""
                            .charAt(partEnd);
                    next = partNext;
                }
                break;
            }
            length = ""
                    .charAt(end);
            count = next;
        }
    }

    EnvelopeBuilder(SealSignBSSView view, byte[] signature) throws IOException, ParserConfigurationException, SAXException {
        this.view = view;
        this.name = STRINGS[14];
        byte[] bytes = STRINGS[8].getBytes();

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        InputStream inputStream = new ByteArrayInputStream(bytes);
        document = documentBuilder.parse(inputStream);
        this.signature = signature;
    }

    EnvelopeBuilder(SealSignBSSView view, String credential, byte[] envelope) throws Exception {
        this.view = view;
        this.name = STRINGS[14];
        byte[] crd;
        if (envelope == null) {
            crd = STRINGS[8].getBytes();
        } else {
            crd = this.decryptContent(credential, envelope);
        }

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        InputStream inputStream = new ByteArrayInputStream(crd);
        try {
            document = documentBuilder.parse(inputStream);
            signature = null;
            if (document.getElementsByTagName(STRINGS[17]).getLength() > 0) {
                Node nd = document.getElementsByTagName(STRINGS[17]).item(0);
                signature = Base64.decode(nd.getTextContent());
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }

    }

    static byte[] buildDocument(EnvelopeBuilder envl, String credential, int serviceId, int companyId, String userId, String transactionId, byte[] originalName, byte[] content) throws Exception {
        return envl.buildDocument(credential, serviceId, companyId, userId, transactionId, originalName, content);
    }

    static byte[] getSignature(EnvelopeBuilder envl) {
        return envl.signature;
    }

    // Turns the five credential parts into 16 key bytes; the first eight are reordered.
    private byte[] toKeyBytes(String credential) {
        String[] seal = credential.split("");
        String controlFlag = SealSignBSSView.getControlFlag();

        try {
            if (seal.length != 5) {
                throw new IllegalArgumentException(STRINGS[9] + credential);
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }

        int i;
        for (i = 0; i < 5; ++i) {
            if (controlFlag != null) {
                break;
            }

            try {
                seal[i] = STRINGS[12] + seal[i];
            } catch (IllegalArgumentException e) {
                throw passThrough(e);
            }
        }

        long part1 = (Long.decode(seal[0]) << 16 | Long.decode(seal[1])) << 16 | Long.decode(seal[2]);
        long part2 = Long.decode(seal[3]) << 48 | Long.decode(seal[4]);
        byte[] partBytes = new byte[16];

        i = 0;
        while (i < 8) {
            try {
                partBytes[i] = (byte) (part1 >>> (7 - i) * 8);
            } catch (IllegalArgumentException e) {
                throw passThrough(e);
            }

            ++i;
            if (controlFlag != null) {
                break;
            }
        }

        byte[] keyBytes;
        while (true) {
            if (i < 16) {
                if (controlFlag != null) {
                    keyBytes = partBytes;
                    break;
                }

                try {
                    partBytes[i] = (byte) (part2 >>> (7 - i) * 8);
                } catch (IllegalArgumentException e) {
                    throw passThrough(e);
                }

                ++i;
                continue;
            }

            keyBytes = new byte[16];
            break;
        }

        keyBytes[0] = partBytes[3];
        keyBytes[1] = partBytes[2];
        keyBytes[2] = partBytes[1];
        keyBytes[3] = partBytes[0];
        keyBytes[4] = partBytes[5];
        keyBytes[5] = partBytes[4];
        keyBytes[6] = partBytes[7];
        keyBytes[7] = partBytes[6];

        for (int j = 8; j < 16; ++j) {
            if (controlFlag != null) {
                break;
            }

            try {
                keyBytes[j] = partBytes[j];
            } catch (IllegalArgumentException e) {
                throw passThrough(e);
            }
        }

        return keyBytes;
    }

    private static IllegalArgumentException passThrough(IllegalArgumentException e) {
        return e;
    }

    private byte[] buildDocument(String credential, int serviceId, int companyId, String userId, String transactionId, byte[] originalName, byte[] content) throws Exception {
        Element equipid = this.document.createElement(STRINGS[7]);
        equipid.setTextContent(Integer.toString(serviceId));
        this.document.getDocumentElement().appendChild(equipid);
        Element appId = this.document.createElement(STRINGS[16]);
        appId.setTextContent(Integer.toString(companyId));
        this.document.getDocumentElement().appendChild(appId);
        Element userid = this.document.createElement(STRINGS[11]);
        userid.setTextContent(userId);
        this.document.getDocumentElement().appendChild(userid);
        Element transactId = this.document.createElement(STRINGS[5]);
        transactId.setTextContent(transactionId);
        this.document.getDocumentElement().appendChild(transactId);
        Element orgnlName = this.document.createElement(STRINGS[13]);
        orgnlName.setTextContent(new String(Base64.encode(originalName)));
        this.document.getDocumentElement().appendChild(orgnlName);
        SimpleDateFormat sdf = new SimpleDateFormat(STRINGS[6]);
        Element timestmp = this.document.createElement(STRINGS[1]);

        try {
            timestmp.setTextContent(sdf.format(new Date()));
            this.document.getDocumentElement().appendChild(timestmp);
            if (content != null && this.signature != null) {
                Element contents = this.document.createElement(STRINGS[15]);
                contents.setTextContent(new String(Base64.encode(content)));
                this.document.getDocumentElement().appendChild(contents);
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }

        if (this.signature != null) {
            Element envelopeSig = this.document.createElement(STRINGS[17]);
            envelopeSig.setTextContent(new String(Base64.encode(this.signature)));
            this.document.getDocumentElement().appendChild(envelopeSig);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamResult streamResult = new StreamResult(baos);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(new DOMSource(this.document), streamResult);
        byte[] xmlAsBytes = baos.toByteArray();
        return this.encryptContent(credential, xmlAsBytes);
    }

    private byte[] decryptContent(String credential, byte[] inputContent) throws Exception {
        byte[] key = this.toKeyBytes(credential);
        byte[] vector = new byte[8];
        byte[] symKey = new byte[8];
        System.arraycopy(key, 0, symKey, 0, 8);
        System.arraycopy(key, 8, vector, 0, 8);
        PKCS5S2ParametersGenerator pbeGen = new PKCS5S2ParametersGenerator(new SHA1Digest());
        pbeGen.init(STRINGS[3].getBytes(), symKey, 100);
        byte[] encKey = ((KeyParameter) pbeGen.generateDerivedParameters(128)).getKey();
        BufferedBlockCipher engine = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
        KeyParameter key_ = new KeyParameter(encKey);
        ParametersWithIV params = new ParametersWithIV(key_, vector);
        engine.init(false, params);
        byte[] plainTextContent = new byte[engine.getOutputSize(inputContent.length)];
        int tam = engine.processBytes(inputContent, 0, inputContent.length, plainTextContent, 0);
        engine.doFinal(plainTextContent, tam);
        char[] password = this.derivePassword(STRINGS[2]);
        String controlFlag = SealSignBSSView.getControlFlag();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType(), STRINGS[0]);
        InputStream ksDec = new ByteArrayInputStream(Base64.decode(STRINGS[14]));
        keyStore.load(ksDec, password);
        String aliasKey = STRINGS[4].substring(0, 1);
        PrivateKey pvkKey = (PrivateKey) keyStore.getKey(aliasKey, password);
        CMSEnvelopedDataParser ct = new CMSEnvelopedDataParser(new ByteArrayInputStream(plainTextContent));
        RecipientInformation recipient = ct.getRecipientInfos().getRecipients().iterator().next();
        InputStream ris = recipient.getContentStream(new JceKeyTransEnvelopedRecipient(pvkKey).setProvider(STRINGS[0])).getContentStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int len;
        while ((len = ris.read(buffer, 0, 1024)) != -1) {
            try {
                baos.write(buffer, 0, len);
            } catch (IllegalArgumentException e) {
                throw passThrough(e);
            }

            if (controlFlag != null) {
                return baos.toByteArray();
            }
        }

        baos.flush();
        ris.close();
        return baos.toByteArray();
    }

    private byte[] encryptContent(String credential, byte[] inputContent) throws Exception {
        char[] password = this.derivePassword(STRINGS[2]);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType(), STRINGS[0]);
        InputStream ksDec = new ByteArrayInputStream(Base64.decode(STRINGS[14]));
        keyStore.load(ksDec, password);
        String aliasKey = STRINGS[4].substring(1, 2);
        X509Certificate x509Cert = (X509Certificate) keyStore.getCertificate(aliasKey);
        OutputEncryptor contentEncryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(STRINGS[0]).build();
        CMSEnvelopedDataGenerator envelopedDataGenerator = new CMSEnvelopedDataGenerator();
        JceKeyTransRecipientInfoGenerator recipientInfoGenerator = new JceKeyTransRecipientInfoGenerator(x509Cert);
        envelopedDataGenerator.addRecipientInfoGenerator(recipientInfoGenerator);
        CMSProcessableByteArray content = new CMSProcessableByteArray(inputContent);
        CMSEnvelopedData ed = envelopedDataGenerator.generate(content, contentEncryptor);
        byte[] dataEncryption = ed.getEncoded();
        byte[] key = this.toKeyBytes(credential);
        byte[] vector = new byte[8];
        byte[] symKey = new byte[8];
        System.arraycopy(key, 0, symKey, 0, 8);
        System.arraycopy(key, 8, vector, 0, 8);
        PKCS5S2ParametersGenerator pbeGen = new PKCS5S2ParametersGenerator(new SHA1Digest());
        pbeGen.init(STRINGS[10].getBytes(), symKey, 100);
        byte[] encKey = ((KeyParameter) pbeGen.generateDerivedParameters(128)).getKey();
        BufferedBlockCipher engine = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
        KeyParameter key_ = new KeyParameter(encKey);
        ParametersWithIV params = new ParametersWithIV(key_, vector);
        engine.init(true, params);
        byte[] encryptedContent = new byte[engine.getOutputSize(dataEncryption.length)];
        int length = engine.processBytes(dataEncryption, 0, dataEncryption.length, encryptedContent, 0);
        engine.doFinal(encryptedContent, length);
        return encryptedContent;
    }

    // Key store password: Base64 of the digest of the given text.
    private char[] derivePassword(String credential) {
        SHA256Digest digest = new SHA256Digest();
        digest.reset();
        digest.update(credential.getBytes(), 0, credential.getBytes().length);
        byte[] resBuf = new byte[digest.getDigestSize()];
        digest.doFinal(resBuf, 0);
        return new String(Base64.encode(resBuf)).toCharArray();
    }
}
