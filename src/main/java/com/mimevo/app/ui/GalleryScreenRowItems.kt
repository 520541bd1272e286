/*
 * Composes one lazy list item: the row at index in items, laid out as a full-width Row with 12dp
 * gaps. Each media gets an equally weighted Box holding a GalleryCard, and weighted spacers pad
 * the row to three cells. Clicking a card runs a remembered GalleryScreenSelectMedia, which writes
 * that media into the shared selectedMedia state. The body calls the Composer directly, so each
 * start group or node call must be closed by its matching end call in reverse order, using the
 * same group keys on every composition.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.mimevo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.rememberBoxMeasurePolicy
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import com.mimevo.app.data.api.ApiService

public class GalleryScreenRowItems(
    private val items: List<List<ApiService.GalleryMedia>>,
    private val baseUrl: String,
    private val selectedMedia: MutableState<ApiService.GalleryMedia?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    public override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // The low bits of changed carry what the caller already knows about lazyItemScope (mask
        // 0xe) and index (mask 0x70). Where those bits are zero, composer.changed is asked
        // instead: 4 or 32 marks a change, and 2 or 16 marks no change.
        var dirty = changed
        if (changed and 0xe == 0) {
            dirty = dirty or (if (composer.changed(lazyItemScope)) 4 else 2)
        }
        if (changed and 0x70 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 146 is 2 + 16 + 128: scope unchanged, index unchanged, and bit 128 from the caller's
        // flags. Only this exact pattern under mask 0x2db, while the composer allows skipping,
        // skips the whole item and keeps its last output.
        if (dirty and 0x2db == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            // Each entry of items is one row's media, so index must be below items.size or get
            // throws.
            val rowItems = items.get(index)
            composer.startReplaceableGroup(-2016794695)
            sourceInformation(composer, "C*256@10955L762:GalleryScreen.kt#ik91ob")
            val rowModifier = Modifier.fillMaxWidth()
            val horizontalArrangement = Arrangement.spacedBy(12.dp)
            // Traced: (54 shr 3) and 0xe is 6 and (54 shr 3) and 0x70 is 0, so rowMeasurePolicy
            // receives 6. Below, rowLayoutChanged is 432 and 0x70, which is 48.
            val rowChanged = 54
            composer.startReplaceableGroup(693286680)
            sourceInformation(composer, "CC(Row)P(2,1,3)90@4553L58,91@4616L130:Row.kt#2w3rfo")
            val verticalAlignment = Alignment.Top
            val rowPolicy = rowMeasurePolicy(
                horizontalArrangement,
                verticalAlignment,
                composer,
                ((rowChanged shr 3) and 0xe) or ((rowChanged shr 3) and 0x70)
            )
            val rowLayoutChanged = (rowChanged shl 3) and 0x70
            composer.startReplaceableGroup(-1323940314)
            sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
            val rowKeyHash = composer.compoundKeyHash
            val rowLocalMap = composer.currentCompositionLocalMap
            val rowFactory = ComposeUiNode.Constructor
            val rowUpdate = modifierMaterializerOf(rowModifier)
            // With rowLayoutChanged at 48, (48 shl 9) and 0x1c00 is 0, so this value is 6 and the
            // materializer below receives (6 shr 3) and 0x70, which is 0.
            val rowNodeChanged = ((rowLayoutChanged shl 9) and 0x1c00) or 6
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // On the first composition a new layout node is created from the factory. On later
            // ones the node from the previous pass is reused and only updated.
            if (composer.inserting) {
                composer.createNode(rowFactory)
            } else {
                composer.useNode()
            }
            val rowUpdater = Updater<ComposeUiNode>(composer)
            rowUpdater.set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
            rowUpdater.set(rowLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            // The compound key hash is kept in the slot table, so it is written to the node only
            // when the node is new or the hash differs from the stored one.
            if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                composer.updateRememberedValue(rowKeyHash)
                composer.apply(rowKeyHash, ComposeUiNode.SetCompositeKeyHash)
            }
            // Materializes rowModifier onto the node, after the measure policy and composition
            // locals were pushed in by Updater.set.
            rowUpdate(SkippableUpdater(composer), composer, (rowNodeChanged shr 3) and 0x70)
            composer.startReplaceableGroup(2058660585)
            sourceInformationMarkerStart(composer, -326681643, "C92@4661L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            sourceInformationMarkerStart(composer, 1328014480, "C:GalleryScreen.kt#ik91ob")
            composer.startReplaceableGroup(-1758276007)
            sourceInformation(composer, "*261@11200L324")
            for (media in rowItems) {
                // Every card and every padding spacer uses weight 1, so a row with up to three
                // media gives each cell the same width as a full row.
                val boxModifier = rowScope.run { Modifier.weight(1f) }
                val boxChanged = 0
                composer.startReplaceableGroup(733328855)
                sourceInformation(composer, "CC(Box)P(2,1,3)71@3309L67,72@3381L130:Box.kt#2w3rfo")
                val contentAlignment = Alignment.TopStart
                val propagateMinConstraints = false
                // boxChanged is 0, so the policy flags, boxLayoutChanged and the materializer
                // flags all trace to 0 and boxNodeChanged to 6, following the same steps as the
                // Row above.
                val boxPolicy = rememberBoxMeasurePolicy(
                    contentAlignment,
                    propagateMinConstraints,
                    composer,
                    ((boxChanged shr 3) and 0xe) or ((boxChanged shr 3) and 0x70)
                )
                val boxLayoutChanged = (boxChanged shl 3) and 0x70
                composer.startReplaceableGroup(-1323940314)
                sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
                val boxKeyHash = composer.compoundKeyHash
                val boxLocalMap = composer.currentCompositionLocalMap
                val boxFactory = ComposeUiNode.Constructor
                val boxUpdate = modifierMaterializerOf(boxModifier)
                val boxNodeChanged = ((boxLayoutChanged shl 9) and 0x1c00) or 6
                if (composer.applier !is Applier<*>) {
                    invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(boxFactory)
                } else {
                    composer.useNode()
                }
                val boxUpdater = Updater<ComposeUiNode>(composer)
                boxUpdater.set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
                boxUpdater.set(boxLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
                    composer.updateRememberedValue(boxKeyHash)
                    composer.apply(boxKeyHash, ComposeUiNode.SetCompositeKeyHash)
                }
                boxUpdate(SkippableUpdater(composer), composer, (boxNodeChanged shr 3) and 0x70)
                composer.startReplaceableGroup(2058660585)
                sourceInformationMarkerStart(composer, -1253629263, "C73@3426L9:Box.kt#2w3rfo")
                sourceInformationMarkerStart(composer, 1819967138, "C265@11435L25,262@11270L224:GalleryScreen.kt#ik91ob")
                composer.startReplaceableGroup(-1633490746)
                sourceInformation(composer, "CC(remember):GalleryScreen.kt#9igjgp")
                // The click handler is rebuilt only when media differs from the last composition
                // or nothing is stored yet. Otherwise the stored instance is passed again, so
                // GalleryCard gets the same onClick object.
                val invalid = composer.changed(media)
                val remembered = composer.rememberedValue()
                val value: Any?
                if (!invalid && remembered !== Composer.Empty) {
                    value = remembered
                } else {
                    value = GalleryScreenSelectMedia(media, selectedMedia)
                    composer.updateRememberedValue(value)
                }
                @Suppress("UNCHECKED_CAST")
                val onClick = value as () -> Unit
                composer.endReplaceableGroup()
                // Passing 0 as the changed flags gives GalleryCard no prior knowledge of its
                // arguments, so it compares them itself.
                GalleryCard(media, baseUrl, onClick, composer, 0)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                // Closes the Box in reverse order of opening: content group, node, Layout group,
                // then the Box group.
                composer.endReplaceableGroup()
                composer.endNode()
                composer.endReplaceableGroup()
                composer.endReplaceableGroup()
            }
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-1758262780)
            sourceInformation(composer, "*270@11631L38")
            // Fill a short row with empty cells so every row has three columns
            val spacerCount = 3 - rowItems.size
            // A row with one media gets two spacers. With three or more media, spacerCount is zero
            // or negative, so the range is empty and no spacer is added.
            for (i in 0 until spacerCount) {
                Spacer(rowScope.run { Modifier.weight(1f) }, composer, 0)
            }
            composer.endReplaceableGroup()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // Closes the Row in reverse order: content group, node, Layout group, Row group, then
            // the item group opened after rowItems was looked up.
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            // Runs only while tracing is active, matching traceEventStart above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
