package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.WorkshopPart
import es.rentatec.decatransportes.model.workshopMoney
import es.rentatec.decatransportes.model.workshopTextWithin

@Composable private fun InventoryCard(content:@Composable ColumnScope.()->Unit){Surface(modifier=Modifier.fillMaxWidth(),shape=RoundedCornerShape(12.dp),color=Color.White,border=BorderStroke(1.dp,borderSoft)){Column(modifier=Modifier.padding(12.dp),verticalArrangement=Arrangement.spacedBy(10.dp),content=content)}}
@Composable private fun WorkshopFormMessage(error:String?,requiresReload:Boolean,onReload:()->Unit,saving:Boolean){
    error?.let{GuidanceCard(title="Revisa el envío",body=it,modifier=Modifier.fillMaxWidth(),tone="warning")}
    // Disabled while saving. While a reload is required, the save button also stays disabled.
    if(requiresReload)OutlinedButton(onClick=onReload,enabled=!saving){Text("Recargar inventario")}
    Spacer(Modifier.height(8.dp))
}
@Composable private fun WorkshopPartDialog(
    seed:WorkshopPart,
    locked:Boolean,
    saving:Boolean,
    requiresReload:Boolean,
    error:String?,
    onReload:()->Unit,
    onDismiss:()->Unit,
    onSave:(WorkshopPart)->Unit,
){
    // Keyed on seed.id, so edits survive recomposition and are discarded only when a part with a
    // different id is opened. A new seed with the same id does not refresh these fields.
    var sku by remember(seed.id){mutableStateOf(seed.sku)}
    var name by remember(seed.id){mutableStateOf(seed.name)}
    var location by remember(seed.id){mutableStateOf(seed.location)}
    var minimum by remember(seed.id){mutableStateOf(seed.minimumStock.toString())}
    var cost by remember(seed.id){mutableStateOf(seed.unitCost)}
    var active by remember(seed.id){mutableStateOf(seed.active)}
    val minimumValue=minimum.toIntOrNull()
    // Blank or whitespace-only SKU and name fail. Length limits apply to the trimmed text, but
    // location is measured untrimmed.
    val valid=sku.trim().isNotBlank()&&workshopTextWithin(sku.trim(),80)&&
        name.trim().isNotBlank()&&workshopTextWithin(name.trim(),180)&&
        workshopTextWithin(location,120)&&minimumValue!=null&&
        minimumValue in 0..1_000_000&&workshopMoney(cost)!=null
    // The non-null parse and assertion in onPrimary hold only because primaryEnabled requires
    // valid.
    PremiumFormDialog(
        title=if(seed.id==0L) "Añadir repuesto" else "Editar repuesto",
        subtitle="El stock cambia únicamente mediante entradas y salidas.",
        contextLabel="Taller · Repuestos",
        primaryLabel=if(locked&&!saving) "Reintentar envío" else "Guardar repuesto",
        primaryEnabled=!saving&&!requiresReload&&valid,
        onPrimary={
            onSave(
                seed.copy(
                    sku=sku,
                    name=name,
                    location=location,
                    minimumStock=minimum.toInt(),
                    unitCost=workshopMoney(cost)!!,
                    active=active,
                )
            )
        },
        onDismiss=onDismiss,
    ){
        WorkshopFormMessage(error,requiresReload,onReload,saving)
        OutlinedTextField(sku,{sku=it},label={Text("Código o SKU")},modifier=Modifier.fillMaxWidth(),enabled=!locked,singleLine=true)
        OutlinedTextField(name,{name=it},label={Text("Descripción del repuesto")},modifier=Modifier.fillMaxWidth(),enabled=!locked)
        WorkshopDetailGrid(
            left={OutlinedTextField(location,{location=it},label={Text("Ubicación")},modifier=Modifier.fillMaxWidth(),enabled=!locked,singleLine=true)},
            right={Text("Stock actual: se muestra el reservado y el disponible al volver al listado.",color=MuteInk,style=MaterialTheme.typography.bodyMedium)},
        )
        // Only digits are kept, at most 7, so a pasted "1.500" becomes "1500". Seven digits always
        // fit in an Int, so the value is null only when the field is empty. Up to 9,999,999 can
        // still be typed, which is why valid also checks the 0..1,000,000 range.
        OutlinedTextField(
            minimum,{minimum=it.filter(Char::isDigit).take(7)},label={Text("Stock mínimo")},
            modifier=Modifier.fillMaxWidth(),enabled=!locked,singleLine=true,
            keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Number),
            isError=minimum.toIntOrNull()==null,supportingText={Text("De 0 a 1.000.000 unidades.")},
        )
        // Input is capped at 13 characters, and the field shows an error whenever workshopMoney
        // rejects the text.
        OutlinedTextField(cost,{cost=it.take(13)},label={Text("Coste unitario (€)")},modifier=Modifier.fillMaxWidth(),enabled=!locked,singleLine=true,keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal),isError=workshopMoney(cost)==null)
        Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.SpaceBetween){
            Column(Modifier.weight(1f)){Text("Disponible para nuevas reservas",fontWeight=FontWeight.SemiBold);Text("Los históricos se mantienen al desactivar.",color=MuteInk,style=MaterialTheme.typography.bodySmall)}
            Switch(checked=active,onCheckedChange={active=it},enabled=!locked)
        }
    }
}
