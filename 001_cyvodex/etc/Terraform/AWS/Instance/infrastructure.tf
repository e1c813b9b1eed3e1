# AWS machines of one definition: the variables the cloud manager writes to terraform.tfvars
# (a key reaches it only if declared here). The run makes Count machines named
# <Label>-<Role>-<Tag>-NNNN from StartCount on, in the VPC of the common run (VPCId), and
# writes OutputFile, a line a machine: +,<name>,<IP address>,<DNS name>,<zone>,<region>

variable "Label" {}
variable "Role" {}
variable "Tag" {}
variable "Count" {}
variable "StartCount" { default = "1" }
variable "Region" {}
variable "Zone" {}
variable "ZoneMap" {}
variable "Credentials" {}
variable "AMI" {}
variable "InstanceType" {}
variable "SSHUser" {}
variable "SSHPublicKey" {}
variable "OSVolumeSize" {}
variable "DataVolumeSize" {}
variable "WIJVolumeSize" {}
variable "Journal1VolumeSize" {}
variable "Journal2VolumeSize" {}
variable "VPCId" {}
variable "OutputFile" {}
