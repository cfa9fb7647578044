/*
 * Checks that EMV terminal parameters written through PiccParam and the LoadParam singleton
 * persist, and that a newly constructed LoadParam reads them back. The first test adds a
 * contactless AID and a CAPK through PiccParam. It then edits terminal info, kernel config and
 * qVSDC risk values with the singleton's getters and save methods. Each value is then found in a
 * fresh instance, matched by AID bytes or by RID and key index. The second test toggles the
 * relay-resistance flag and checks the kernel-config byte each setting leaves. ServiceManager is
 * initialised before any LoadParam or PiccParam call.
 */
package com.bw.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.CapkKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.PiccAid;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.TerminalInfoKernel;
import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.tormerix.services.ServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoadParamTest {

    @Before
    public void init() {
        // Every test gives ServiceManager Robolectric's application before it touches the
        // parameter classes.
        ServiceManager.getInstence().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedParameterFilesLoadBackIntact() {
        LoadParam store = LoadParam.getInstance();

        PiccAid aid = new PiccAid();
        byte[] aidBytes = HexUtil.parseHex("A0000000041010");
        // The bytes are copied into the AID array the object already holds, so its tail keeps its
        // old content; AidLen (7 here) gives how many leading bytes count.
        System.arraycopy(aidBytes, 0, aid.AID, 0, aidBytes.length);
        aid.AidLen = (byte) aidBytes.length;
        // The four limits are all different, so each check below passes only if the value landed
        // in the matching stored field and not in a neighbour.
        aid.FloorLimit = 12000;
        aid.ContactlessTransMoneyLimit = 500000;
        aid.ContactlessOfflineTransMoneyLimit = 3000;
        aid.TermDoCvmMoneyLimit = 500;
        PiccParam.getInstance().PiccAddAid(aid);

        PosEmvCapk capk = new PosEmvCapk();
        System.arraycopy(HexUtil.parseHex("A000000004"), 0, capk.RID, 0, 5);
        capk.KeyID = (byte) 0xF1;
        // Modulus bytes follow i*7+1, wrapping as a byte (1, 8, 15, ...), so a shifted or cut copy
        // fails the modulus compare below.
        for (int i = 0; i < 176; i++) {
            capk.Modul[i] = (byte) (i * 7 + 1);
        }
        capk.ModulLen = 176;
        capk.Exponent[0] = 0x03;
        capk.ExponentLen = 1;
        Arrays.fill(capk.CheckSum, (byte) 0x5C);
        PiccParam.getInstance().PiccAddCapk(capk);

        // Read, modify, save: the object from the getter is changed and passed back, so its other
        // fields keep what the store already held.
        TerminalInfoKernel term = store.getTerminalInfo();
        term.setM_TerminalCountryCode(HexUtil.parseHex("0643"));
        store.SaveTerminalInfo(term);

        ConfigKernel config = store.getConfigKernel();
        // The PSE flag is flipped rather than set to a fixed value, so the later check proves a
        // write happened whatever the prior state was.
        boolean pse = !config.isM_PSE();
        config.setM_PSE(pse);
        store.SaveConfigKernel(config);

        QvsdcParameter qvsdc = store.getQvsdcParameter();
        qvsdc.getM_RiskParam_Default().setM_ContactlessFloorLimit(4500);
        store.SaveQvsdcParam(qvsdc);

        // a fresh store reads every file back
        LoadParam loaded = new LoadParam();
        // Arrays.equals also compares lengths, so a match needs the loaded AID trimmed to exactly
        // its 7 bytes; the last match wins.
        AidKernel savedAid = null;
        for (AidKernel a : loaded.getAidLoadParam().all()) {
            if (Arrays.equals(aidBytes, a.getM_pAID())) {
                savedAid = a;
            }
        }
        assertNotNull(savedAid);
        assertEquals(12000, savedAid.getM_TerminalFloorLimit());
        assertEquals(500000, savedAid.getM_ContactlessMaxTransAmount());
        assertEquals(3000, savedAid.getM_ContactlessFloorLimit());
        assertEquals(500, savedAid.getM_ContactlessCVMAmount());

        CapkKernel savedCapk = null;
        for (CapkKernel c : loaded.getCapkLoadParam().all()) {
            // A CAPK is picked by its RID plus the first byte of its index array, which must equal
            // KeyID.
            if (Arrays.equals(capk.RID, c.getM_pRID()) && c.getM_pCapkIndex()[0] == capk.KeyID) {
                savedCapk = c;
            }
        }
        assertNotNull(savedCapk);
        // Only the first ModulLen (176) bytes are expected back, so the loaded modulus must be
        // exactly that long.
        assertArrayEquals(Arrays.copyOf(capk.Modul, 176), savedCapk.getM_pModules());
        assertArrayEquals(capk.CheckSum, savedCapk.getM_pChecksum());

        assertArrayEquals(HexUtil.parseHex("0643"), loaded.getTerminalInfo().getM_TerminalCountryCode());
        assertEquals(pse, loaded.getConfigKernel().isM_PSE());
        assertEquals(4500, loaded.getQvsdcParameter().getM_RiskParam_Default().getM_ContactlessFloorLimit());
    }

    @Test
    public void mastercardRelayResistanceTurnsOffAgain() {
        // Each update is read back through a new LoadParam, so the check sees what a fresh load
        // gets.
        Bundle param = new Bundle();
        param.putBoolean(PiccParam.FLAG_RRP, true);
        PiccParam.getInstance().UpdateCvmCvp_Mastrt(param);
        assertArrayEquals(new byte[] {0x30}, new LoadParam().getMastrtParameter().getM_KernelConfig());
        // Clearing the flag must change the kernel-config byte back, proving the setting is turned
        // off and not only ever added.
        param.putBoolean(PiccParam.FLAG_RRP, false);
        PiccParam.getInstance().UpdateCvmCvp_Mastrt(param);
        assertArrayEquals(new byte[] {0x20}, new LoadParam().getMastrtParameter().getM_KernelConfig());
    }
}
