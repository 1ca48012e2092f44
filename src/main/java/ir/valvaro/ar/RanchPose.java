/*
 * Keeps one reusable set of per-bone world matrices, sized for the cowboy's node count. It poses
 * them four ways: rest from pivots, a procedural animal gait, a bird wing flap, or the cowboy
 * animation with mount, prone and death overrides. Each method builds a bone's local matrix from
 * its pivot and angles via CowboyPose.transform and multiplies it onto the parent's matrix. This
 * relies on parents coming earlier in bone order. The method then copies every matrix into the
 * flat packed array.
 */
package ir.valvaro.ar;

/** Reusable CPU pose state for the cowboy and animals. */
public final class RanchPose {
  public final float[][] bones = new float[CowboyModel.NODES][16];
  public final float[] packed = new float[CowboyModel.NODES * 16];
  private final float[] local = new float[16];
  private final CowboyPose cowboy = new CowboyPose();

  public RanchPose() {
    // Gives every bone a zero-offset, zero-angle transform so packed is defined before any pose
    // call.
    for (int bone = 0; bone < CowboyModel.NODES; bone++) CowboyPose.transform(bones[bone], 0, 0, 0, 0, 0, 0);
    pack();
  }

  private void pack() {
    for (int bone = 0; bone < CowboyModel.NODES; bone++)
      System.arraycopy(bones[bone], 0, packed, bone * 16, 16);
  }

  public void rest(RanchModel model) {
    for (int bone = 0; bone < model.count; bone++) {
      CowboyPose.transform(local, model.pivot[bone][0], model.pivot[bone][1],
          model.pivot[bone][2], 0, 0, 0);
      if (model.parents[bone] < 0) System.arraycopy(local, 0, bones[bone], 0, 16);
      else CowboyPose.multiply(bones[bone], bones[model.parents[bone]], local);
    }
    pack();
  }

  public void animal(RanchModel model, RanchWorld.Animal animal, float time) {
    if (!animal.alive) time -= Math.max(0, animal.death);
    for (int bone = 0; bone < model.count; bone++) {
      // Legs share this phase; each leg below adds its own offset.
      float stride = time * 8 + animal.phase;
      float yaw = bone == 0 ? (float) Math.sin(time * 1.1 + animal.id) * animal.walk * 0.8f : 0;
      float pitch = 0, roll = 0;
      if (bone == 1) {
        // head is 0 with a rider. Otherwise walk 0.5 gives head 1 - 0.6 = 0.4, keeping 40% of the
        // still-pose pitch and 60% of the walking bob.
        float head = animal.rider >= 0 ? 0 : 1 - Math.min(1, animal.walk * 1.2f);
        pitch = (animal.type == RanchWorld.SHEEP ? 58f : 82f) + (float) Math.sin(time * 1.2 + animal.id) * 6;
        // Types at or above HEN replace the base pitch with a 35° to 90° pecking beat.
        if (animal.type >= RanchWorld.HEN) pitch = 35 + 55 * Math.max(0, (float) Math.sin(time * 5 + animal.id));
        pitch *= head;
        pitch += (float) Math.sin(time * 1.4 + animal.id) * 4 * (1 - head);
        yaw = 7 * (float) Math.sin(time * 0.65 + animal.id);
      }
      if (bone == 2) pitch = animal.mode == RanchWorld.IDLE ? Math.abs((float) Math.sin(time * 6 + animal.id)) * 3 : 0;
      if (bone == 3 || bone == 4) roll = (bone == 3 ? -1 : 1)
          * Math.max(0, (float) Math.sin(time * 2.7 + animal.id * 1.7)) * 15;
      if (bone == 5) yaw = (float) Math.sin(time * 2.4 + animal.id) * 18;
      if (bone >= 6) {
        // Bones pair up per leg: (bone - 6) / 2 picks the phase offset. Even bones swing ±22°, and
        // odd bones bend 0–30° only while the wave is negative, all scaled by walk.
        int leg = (bone - 6) / 2;
        float[] start = { 0, 3.14f, 4.71f, 1.57f };
        float wave = (float) Math.sin(stride + start[leg]);
        pitch = (bone % 2 == 0 ? wave * 22 : Math.max(0, -wave) * 30) * animal.walk;
      }
      CowboyPose.transform(local, model.pivot[bone][0], model.pivot[bone][1],
          model.pivot[bone][2], pitch, yaw, roll);
      if (model.parents[bone] < 0) System.arraycopy(local, 0, bones[bone], 0, 16);
      else CowboyPose.multiply(bones[bone], bones[model.parents[bone]], local);
    }
    pack();
  }

  public void bird(RanchModel model, float time, boolean flying) {
    // Wings are posed under bone 0 directly, overwriting whatever rest computed for bones 1 and 2.
    rest(model);
    for (int wing = 1; wing < 3; wing++) {
      // Flying holds the wings at ±65°; otherwise they flap at ±38°.
      float roll = (wing == 1 ? -1 : 1) * (flying ? 65
          : (float) Math.sin(time * 17f) * 38);
      CowboyPose.transform(local, model.pivot[wing][0], model.pivot[wing][1],
          model.pivot[wing][2], 0, 0, roll);
      CowboyPose.multiply(bones[wing], bones[0], local);
    }
    pack();
  }

  /**
   * Returns how far to raise the model so its lowest transformed bounding-box corner sits at
   * height 0.
   */
  public float cowboy(CowboyModel model, RanchWorld.Unit unit, float time) {
    float mounted = unit.mount >= 0 ? 1 : 0;
    float standing = unit.mount >= 0 ? 1
        : (unit.stance == RanchWorld.SIT ? 1 : Math.max(0, unit.pose));
    // The dismount arc sin(fall·π) peaks at fall 0.5.
    float dismount = unit.descending ? (float) Math.sin(unit.fall * Math.PI) : 0;
    // A per-id time offset keeps units out of step, and walking is suppressed while mounted.
    cowboy.update(model, time + unit.id * 0.37f, mounted > 0 ? 0 : unit.walk,
        dismount, standing, 1, 0, unit.flash / 0.12f,
        unit.dead < 0 ? 0 : unit.dead, 0, 0);
    // Thighs are 12 and 15, with shin and foot at +1 and +2, bent into a seated leg.
    if (unit.mount >= 0) for (int side = 0; side < 2; side++) {
      int thigh = (side == 0 ? 12 : 15), shin = thigh + 1;
      cowboy.angles[thigh][0] = -78;
      cowboy.angles[thigh][2] = side == 0 ? -20 : 20;
      cowboy.angles[shin][0] = 88;
      cowboy.angles[shin + 1][0] = -10;
    }
    if (unit.mount >= 0) {
      cowboy.angles[1][0] = 8 + (float) Math.sin(time * 8 + unit.id) * unit.walk * 3;
      cowboy.angles[6][0] = -55;
      cowboy.angles[7][0] = -60;
    }
    if (unit.stance >= RanchWorld.PRONE && unit.alive()) {
      // stroke has opposite signs per side through lateral, so the arms alternate.
      float stroke = (float) Math.sin(time * 9 + unit.id) * unit.walk;
      for (int side = 0; side < 2; side++) {
        int shoulder = side == 0 ? 6 : 9;
        int elbow = side == 0 ? 12 : 15;
        float lateral = side == 0 ? -1 : 1;
        cowboy.angles[shoulder][0] = 150 + lateral * stroke * 18;
        cowboy.angles[shoulder][2] = lateral * 12;
        cowboy.angles[shoulder + 1][0] = 30 - lateral * stroke * 18;
        cowboy.angles[elbow][0] = lateral * stroke * 14;
        cowboy.angles[elbow + 1][0] = 12 + Math.max(0, -lateral * stroke) * 18;
      }
      cowboy.angles[1][0] = 0;
      cowboy.angles[2][0] = -78;
    }
    float lowest = Float.POSITIVE_INFINITY;
    for (int bone = 0; bone < CowboyModel.NODES; bone++) {
      float pivotY = model.pivot[bone][1];
      // The root drops 0.155 per unit of standing unless prone.
      if (bone == 0) pivotY -= (unit.stance >= RanchWorld.PRONE ? 0 : 0.155f * standing);
      CowboyPose.transform(local, model.pivot[bone][0], pivotY, model.pivot[bone][2],
          cowboy.angles[bone][0], cowboy.angles[bone][1], cowboy.angles[bone][2]);
      if (bone == 20) {
        // width is 1 at phase 0.15 and falls to the 0.025 floor beyond 0.13 either side; phase 0.2
        // gives 1 - 0.05/0.13 ≈ 0.615. This scales local entries 4–7 for about 0.26 s of each 4.1
        // s cycle.
        float phase = (time + unit.id * 0.17f) % 4.1f;
        float wave = Math.abs(phase - 0.15f);
        float width = Math.max(0.025f, 1 - wave / 0.13f);
        for (int i = 4; i < 8; i++) local[i] *= width;
      }
      if (model.parents[bone] < 0) System.arraycopy(local, 0, bones[bone], 0, 16);
      else CowboyPose.multiply(bones[bone], bones[model.parents[bone]], local);
      float[] bounds = model.bounds[bone], m = bones[bone];
      // Bits 0, 1 and 2 of corner choose min or max on x, y and z, visiting all 8 box corners.
      // Bones without vertices are skipped.
      if (Float.isFinite(bounds[0])) for (int corner = 0; corner < 8; corner++) {
        float x = bounds[(corner & 1) == 0 ? 0 : 3];
        float y = bounds[(corner & 2) == 0 ? 1 : 4];
        float z = bounds[(corner & 4) == 0 ? 2 : 5];
        // Upright height is the world y of the corner; prone uses the negated z row instead.
        float height = unit.stance >= RanchWorld.PRONE && unit.alive()
            ? -(m[2] * x + m[6] * y + m[10] * z + m[14])
            : m[1] * x + m[5] * y + m[9] * z + m[13];
        if (!unit.alive()) {
          // A dead unit's height rotates from y toward x, reaching 88° once dead reaches 0.5.
          float angle = (float) Math.toRadians(Math.min(1, unit.dead * 2) * 88);
          float px = m[0] * x + m[4] * y + m[8] * z + m[12];
          float py = m[1] * x + m[5] * y + m[9] * z + m[13];
          height = (float) Math.cos(angle) * py
              + (float) Math.sin(angle) * px;
        }
        lowest = Math.min(lowest, height);
      }
    }
    pack();
    // A lowest corner of -0.2 returns 0.2; with no finite bounds it returns 0.
    return Float.isFinite(lowest) ? -lowest : 0;
  }
}
